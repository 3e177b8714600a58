package com.obtenor.android

import kotlinx.coroutines.delay

internal suspend fun AvatarViewModel.startMemoryClassificationPolling(
    requestOwner: MemoryReviewRequestOwner,
    account: AccountIdentity,
    reviewId: String,
) {
    // Backoff schedule totalling 602 seconds, about ten minutes, before giving up.
    val delays = listOf(
        2_000L,
        5_000L,
        10_000L,
        20_000L,
        30_000L,
        60_000L,
        90_000L,
        120_000L,
        150_000L,
        115_000L,
    )
    for (delayMs in delays) {
        delay(delayMs)
        if (requestOwner != memoryReviewRequestOwner() || isGuestMode) return
        // A failed fetch, or a list without this review yet, waits for the next delay instead of
        // ending the poll.
        val facts = runCatching {
            runtimeClient.memoryFacts(requestOwner.baseUrl, account)
        }.getOrNull() ?: continue
        // Checked again because the owner can change while the fetch is suspended.
        if (requestOwner != memoryReviewRequestOwner()) return
        stableMemoryFacts = facts
        val review = facts.firstOrNull { it.sourceReviewId == reviewId } ?: continue
        // Status is compared trimmed and lowercased. Any other value keeps polling.
        when (review.classificationStatus?.trim()?.lowercase()) {
            "classified" -> {
                memoryImportStatus = uiText(
                    "${review.title} 已完成分类，已归入${memoryCategoryTitle(review.categoryKey)}。",
                    "${review.title} is classified under ${memoryCategoryTitle(review.categoryKey)}.",
                )
                return
            }
            "timed_out" -> {
                memoryImportStatus = uiText(
                    "${review.title} 分类超时，暂时保留原分类。",
                    "Classification timed out for ${review.title}; the original category is retained.",
                )
                return
            }
            "failed" -> {
                memoryImportStatus = uiText(
                    "${review.title} 分类失败，暂时保留原分类。",
                    "Classification failed for ${review.title}; the original category is retained.",
                )
                return
            }
        }
    }
    // Reached only when every delay passed without a terminal status.
    memoryImportStatus = uiText(
        "分类仍在处理中，请稍后刷新记忆页面查看结果。",
        "Classification is still processing. Refresh the memory page later to see the result.",
    )
}
