/*
 * Value type visible only inside this file, holding display details and an optional prompt.
 */
package com.obtenor.android

private data class StarterAction(
    val title: String,
    val description: String,
    val icon: AppIcon,
    val prompt: String?,
)
