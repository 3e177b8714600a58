/*
 * Describes one form input by its id, label, type name, required flag and choices.
 */
package com.obtenor.android

data class InteractionField(
    val id: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<InteractionChoice>,
)
