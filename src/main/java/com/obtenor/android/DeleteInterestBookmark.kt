/*
 * Asks the server to delete an interest bookmark, which is identified by the card's id, title and
 * source URL along with the account's session, user and memory scope, and returns the reply's ok
 * flag, false when absent.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun deleteInterestBookmark(
    account: AccountIdentity,
    card: InterestCardUi,
    client: RuntimeClient,
    baseUrl: String,
): Boolean {
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/interest-bookmarks/delete",
        body = JSONObject()
            .put("session_id", account.sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("card_id", card.id)
            .put("title", card.title)
            .put("url", card.sourceUrl),
        accessToken = account.accessToken,
    )
    return json.optBoolean("ok", false)
}
