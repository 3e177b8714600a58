package com.obtenor.android

internal suspend fun AvatarViewModel.acceptMemoryDraft(
    item: MemoryDraftUiItem,
    requestOwner: MemoryReviewRequestOwner,
    account: AccountIdentity,
) {
    // Any exception from either call is captured so it can be reported after the owner check
    // instead of propagating.
    val acceptResult = runCatching {
        when (item.kind) {
            MemoryDraftKind.ImportProfile -> runtimeClient.applyMemoryImport(
                baseUrl = requestOwner.baseUrl,
                identity = account,
                jobId = item.id,
            )

            MemoryDraftKind.ConversationReview -> runtimeClient.actOnMemoryReview(
                baseUrl = requestOwner.baseUrl,
                identity = account,
                reviewId = item.id,
                action = "apply",
                reason = "android_swipe_accept",
            )
        }
    }
    // Drop the result if the review owner changed while the request was running.
    if (requestOwner != memoryReviewRequestOwner()) return
    acceptResult.onSuccess { applied ->
        if (applied) {
            // Marks the draft as resolved before the list and overview are refreshed.
            resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + item.key
            memoryImportStatus = if (item.kind == MemoryDraftKind.ConversationReview) {
                uiText("已采纳 ${item.title}，正在分类，通常 10 分钟内完成。", "Accepted ${item.title}; classification usually completes within 10 minutes.")
            } else {
                uiText("已采纳 ${item.title}。", "Accepted ${item.title}.")
            }
            // Removes the review locally so it disappears without waiting for refreshOverview.
            memoryReviews = memoryReviews.filterNot { it.id == item.id }
            if (item.kind == MemoryDraftKind.ImportProfile) {
                // Only an applied import clears the pending review schedule and the started/ended
                // lists; a null overview stays null.
                memoryOverview = memoryOverview?.copy(
                    nextReviewReason = null,
                    nextReviewDueAt = null,
                    nextReviewMode = null,
                    started = emptyList(),
                    ended = emptyList(),
                )
            }
            refreshOverview()
            if (item.kind == MemoryDraftKind.ConversationReview) {
                // Only conversation reviews are classified afterwards, so only they start polling.
                startMemoryClassificationPolling(item.id)
            }
        } else {
            // Un-hides the draft so the swiped card shows again when the service refuses it.
            hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
            memoryImportStatus = uiText("Service did not accept ${item.title}.", "Service did not accept ${item.title}.")
        }
    }.onFailure { error ->
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
        memoryImportStatus = error.message ?: uiText("Failed to accept memory draft.", "Failed to accept memory draft.")
    }
    // Clears the busy key after success, refusal or failure so the draft can be acted on again.
    busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
}
