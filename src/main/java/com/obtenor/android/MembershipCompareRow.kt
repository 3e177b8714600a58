/*
 * One comparison row: label, free, plus and pro values, and a note lookup defaulting to null.
 */
package com.obtenor.android

internal data class MembershipCompareRow(
    val label: String,
    val free: String,
    val plus: String,
    val pro: String,
    val noteFor: (String) -> String? = { null }
)
