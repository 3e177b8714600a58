/*
 * Groups the account, base URL and generation number for conversation interactions.
 */
package com.obtenor.android

data class ConversationInteractionContext(
    val account: AccountIdentity,
    val baseUrl: String,
    val generation: Long,
)
