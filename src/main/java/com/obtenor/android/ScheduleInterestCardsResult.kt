/*
 * Requests interest cards through the runtime client and, while the account data generation, base
 * URL and account still match, merges the returned cards into the view model and sets a status
 * message. The status comes from the payload's error code first, then from whether any cards came
 * back, and otherwise reports the card count with elapsed time.
 */
package com.obtenor.android

import java.util.Locale

internal suspend fun scheduleInterestCardsResult(
    generation: Long,
    model: AvatarViewModel,
    baseUrl: String,
    account: AccountIdentity,
    retentionDays: Int,
    requestStartedAtMs: Long
) {
    val result = runCatching {
        model.runtimeClient.scheduleInterestCards(baseUrl, account, retentionDays)
    }
    // A response from an older generation, another server or another account is dropped entirely
    // and leaves the loading flag unchanged.
    if (generation == model.accountDataGeneration && baseUrl == model.runtimeBaseUrl && account == model.currentAccount()) {
        result.onSuccess { payload ->
            model.interestCardsQuota = payload.quota?.toUi()
            // A missing record id keeps the previous one, whereas a missing quota clears the shown
            // quota.
            model.interestCardsRecordId = payload.recordId ?: model.interestCardsRecordId
            model.interestCards = mergeInterestCards(
                model.interestCards,
                payload.cards.map { it.toUi() }
            )
            // Time counts from the caller's start timestamp. For example, a start 1234 ms earlier
            // gives 1.234 seconds, formatted as 1.2s, and Locale.US keeps the decimal separator a
            // dot.
            val elapsedSeconds = (System.currentTimeMillis() - requestStartedAtMs) / 1000.0
            val elapsedText = String.format(Locale.US, "%.1fs", elapsedSeconds)
            // Branches are tested in order, so a matched error code wins over the card count, and
            // the daily-quota branch applies only when ok is false.
            model.interestCardsStatus = when {
                payload.error == "quota_exceeded" -> uiText("今日推荐次数已用完。", "Today's recommendation limit is used up.")
                payload.error == "interest_card_no_approved_topics" -> uiText(
                    "当前还没有可用于联网检索的已确认兴趣主题，请先在记忆仓库确认兴趣偏好，或添加一个兴趣订阅。",
                    "There are no approved interest topics available for live search. Confirm an interest preference in MemoryBank or add an interest subscription first."
                )
                !payload.ok && payload.error == "interest_card_daily_quota_exceeded" -> {
                    uiText("今日推荐次数已用完，明日重置。", "Today's recommendation limit is used up. It resets tomorrow.")
                }
                payload.error == "interest_card_live_search_unconfigured" ||
                    payload.error == "interest_card_bailian_search_disabled" ||
                    payload.error == "interest_card_bailian_search_unconfigured" -> {
                    uiText("联网检索服务暂不可用，请稍后重试。", "Live search is temporarily unavailable. Please try again later.")
                }
                payload.error == "interest_card_live_search_timeout" -> uiText(
                    "联网检索超时，请稍后重试。",
                    "Live search timed out. Please try again later."
                )
                payload.error == "interest_card_live_search_no_results" -> uiText(
                    "联网检索没有返回可用兴趣卡片。",
                    "Live search returned no usable interest cards."
                )
                payload.error == "interest_card_live_search_unavailable" ||
                    payload.error == "interest_card_live_search_rate_limited" ||
                    payload.error == "interest_card_live_search_failed" -> uiText(
                    "联网检索服务暂时不可用，请稍后重试。",
                    "Live search is temporarily unavailable. Please try again later."
                )
                // This branch and the next give the same message, so any empty card list without a
                // matched error ends up there.
                payload.cards.isEmpty() && payload.reason == "no_interest_cards" -> {
                    uiText("当前没有可生成的兴趣卡片。", "There are no interest cards to generate right now.")
                }
                payload.cards.isEmpty() -> uiText("当前没有可生成的兴趣卡片。", "There are no interest cards to generate right now.")
                else -> {
                    uiText(
                        "已联网检索生成 ${payload.cards.size} 条兴趣卡片，用时 $elapsedText。",
                        "Generated ${payload.cards.size} interest cards from live search in $elapsedText."
                    )
                }
            }
        }
        // On failure the existing cards, quota and record id stay as they were, and only the
        // status text changes.
        result.onFailure { error ->
            model.interestCardsStatus = error.interestCardGenerateErrorMessage()
        }
        model.isLoadingInterestCards = false
    }
}
