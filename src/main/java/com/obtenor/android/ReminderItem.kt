/*
 * Holds one reminder record whose fields, apart from the title, may be missing.
 */
package com.obtenor.android

data class ReminderItem(
    val id: String?,
    val title: String,
    val note: String?,
    val dueAt: String?,
    val status: String?,
    val eventAt: String? = null,
    val leadMinutes: Int? = null,
)
