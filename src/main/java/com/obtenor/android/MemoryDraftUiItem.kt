/*
 * Display model of a memory draft: its kind, title, summary, evidence, chips, category and privacy
 * flag.
 */
package com.obtenor.android

data class MemoryDraftUiItem(
    val key: String,
    val id: String,
    val kind: MemoryDraftKind,
    val title: String,
    val summary: String,
    val evidence: List<String>,
    val chips: List<String>,
    val categoryKey: String,
    val isPrivate: Boolean
)
