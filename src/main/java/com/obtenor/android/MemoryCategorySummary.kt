/*
 * Per-category counts of confirmed and pending items, with an optional latest preview and a
 * privacy flag.
 */
package com.obtenor.android

data class MemoryCategorySummary(
    val key: String,
    val title: String,
    val subtitle: String,
    val confirmedCount: Int,
    val pendingCount: Int,
    val latestPreview: String?,
    val isPrivate: Boolean
)
