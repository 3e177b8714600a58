/*
 * Immutable text segment with optional intent and kind; history index defaults to zero.
 */
package com.obtenor.android

data class RuntimeResponseSegment(
    val text: String,
    val intent: String?,
    val kind: String?,
    val historyIndex: Int = 0,
)
