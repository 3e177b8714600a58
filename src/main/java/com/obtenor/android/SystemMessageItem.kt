/*
 * Holds one system message: an optional action link and label, a promotional flag, string
 * timestamps and read or dismissed flags.
 */
package com.obtenor.android

data class SystemMessageItem(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val actionUrl: String? = null,
    val actionLabel: String? = null,
    val isPromotional: Boolean = false,
    val createdAt: String = "",
    val readAt: String? = null,
    val unread: Boolean = false,
    val dismissed: Boolean = false
)
