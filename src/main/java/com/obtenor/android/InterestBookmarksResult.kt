/*
 * Pairs a success flag with the bookmark items that were returned.
 */
package com.obtenor.android

internal data class InterestBookmarksResult(
    val ok: Boolean,
    val items: List<InterestBookmarkItem>,
)
