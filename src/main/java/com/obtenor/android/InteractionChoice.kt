package com.obtenor.android

/**
 * One option of a choice field; id is what an answer stores, label what the user sees.
 */
data class InteractionChoice(
    val id: String,
    val label: String,
)
