/*
 * Sends a card's content, marked confirmed, to the expand endpoint and builds an
 * InterestCardExpansionResult in which each string the server returns replaces the card's own
 * value.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun expandInterestCard(
    account: AccountIdentity,
    card: InterestCardUi,
    client: RuntimeClient,
    baseUrl: String,
): InterestCardExpansionResult {
    // A blank detail is sent as the summary, and source goes as a nested provider and URL object.
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/interest-cards/expand",
        body = JSONObject()
            .put("session_id", account.sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("confirmed", true)
            .put("card_id", card.id)
            .put("title", card.title)
            .put("summary", card.summary)
            .put("detail", card.detail.ifBlank { card.summary })
            .put("why_relevant", card.whyRelevant)
            .put("topic", card.topic)
            .put("source", JSONObject().put("provider", card.sourceLabel).put("url", card.sourceUrl)),
        accessToken = account.accessToken,
    )
    // If the reply has no source object, both provider and URL keep the card's values.
    val source = json.optJSONObject("source")
    // Fields the reply lacks keep the card's content, so even a reply with ok false yields a
    // filled card; only error and cardId stay empty.
    return InterestCardExpansionResult(
        ok = json.optBoolean("ok", false),
        error = json.optStringOrNull("error"),
        cardId = json.optStringOrNull("card_id"),
        title = json.optStringOrNull("title") ?: card.title,
        summary = json.optStringOrNull("summary") ?: card.summary,
        detail = json.optStringOrNull("detail") ?: card.detail.ifBlank { card.summary },
        whyRelevant = json.optStringOrNull("why_relevant") ?: card.whyRelevant,
        topic = json.optStringOrNull("topic") ?: card.topic,
        sourceLabel = source?.optStringOrNull("provider") ?: card.sourceLabel,
        sourceUrl = source?.optStringOrNull("url") ?: card.sourceUrl,
    )
}
