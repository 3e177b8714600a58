/*
 * These are the readings of the minors-mode settings; Unknown covers unreadable or unexpected
 * values.
 */
package com.obtenor.android

enum class SystemMinorProtectionState {
    Active,
    Inactive,
    Unsupported,
    Unknown,
}
