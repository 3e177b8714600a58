/*
 * Holds a guest's id, the replies left, and an optional display name that can be locked.
 */
package com.obtenor.android

internal data class GuestState(
    val guestId: String,
    val remainingReplies: Int,
    val displayName: String?,
    val displayNameLocked: Boolean,
)
