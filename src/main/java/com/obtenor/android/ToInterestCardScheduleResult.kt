package com.obtenor.android

import org.json.JSONObject

/**
 * Reads a schedule or current-cards reply; quota is null when the reply has none.
 */
fun JSONObject.toInterestCardScheduleResult(): InterestCardScheduleResult {
    val recordId = optStringOrNull("record_id")
    val quota = optJSONObject("quota")
    return InterestCardScheduleResult(
        ok = optBoolean("ok", false),
        scheduled = optBoolean("scheduled", false),
        reason = optStringOrNull("reason"),
        error = optStringOrNull("error"),
        cards = toInterestCardItems(optJSONArray("cards"), recordId, optStringOrNull("generated_at")),
        recordId = recordId,
        quota = quota?.let {
            InterestCardQuota(
                dailyLimit = it.optInt("daily_limit", 0),
                used = it.optInt("used", 0),
                remaining = it.optInt("remaining", 0),
                allowed = it.optBoolean("allowed", false),
            )
        },
        handledCardIds = optJSONArray("handled_card_ids").toStringValues().toSet(),
    )
}

/**
 * Same as the extension form, for call sites that pass the reply.
 */
@JvmName("toInterestCardScheduleResultOf")
fun toInterestCardScheduleResult(json: JSONObject): InterestCardScheduleResult = json.toInterestCardScheduleResult()
