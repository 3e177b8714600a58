/*
 * Holds a sharing state that passed toMemoryFactSharingState's checks.
 */
package com.obtenor.android

data class MemoryFactSharingState(
    val eligible: Boolean,
    val enabled: Boolean,
    val revision: String,
    val reason: String
)
