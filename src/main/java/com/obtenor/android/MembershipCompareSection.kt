/*
 * Groups membership comparison rows under one section title.
 */
package com.obtenor.android

internal data class MembershipCompareSection(
    val title: String,
    val rows: List<MembershipCompareRow>
)
