package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class InterestCardActionResult(
    val ok: Boolean,
    val message: String?,
    val cards: List<InterestCardItem>,
    val recordId: String,
    val targetCardIds: Set<String>,
)

suspend fun RuntimeClient.actOnInterestCard(
    account: AccountIdentity,
    recordId: String,
    card: InterestCardUi,
    action: String,
    baseUrl: String,
): InterestCardActionResult = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("record_id", recordId)
        .put("card_id", card.id)
        .put("topic", card.topic)
        .put("action", action)

    val json = requestJson("POST", baseUrl, "/interest-cards/action", payload, account.accessToken)
    /**
     * Without a record object, cards are built from a null array and the result keeps the caller's
     * recordId.
     */
    val record = json.optJSONObject("record")
    val targetCardIds = toStringValues(json.optJSONArray("target_card_ids"))
    /**
     * ok is false when the response omits it. The card timestamp prefers created_at over due_at,
     * and is null when there is no record.
     */
    InterestCardActionResult(
        ok = json.optBoolean("ok", false),
        message = optStringOrNull(json, "error"),
        cards = toInterestCardItems(
            record?.optJSONArray("cards"),
            record?.let { optStringOrNull(it, "id") ?: recordId } ?: recordId,
            record?.let { optStringOrNull(it, "created_at") ?: optStringOrNull(it, "due_at") },
        ),
        recordId = record?.let { optStringOrNull(it, "id") } ?: recordId,
        targetCardIds = targetCardIds.toSet(),
    )
}
