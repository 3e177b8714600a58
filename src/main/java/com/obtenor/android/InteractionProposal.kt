/*
 * Carries one proposal's id, title and content as plain strings.
 */
package com.obtenor.android

data class InteractionProposal(
    val id: String,
    val title: String,
    val content: String,
) {
}
