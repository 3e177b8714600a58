package com.obtenor.android

private suspend fun AvatarViewModel.commitMemoryDraftDeletion(
    item: MemoryDraftUiItem,
    requestOwner: MemoryReviewRequestOwner,
    account: AccountIdentity
) {
    // Both kinds run inside runCatching, so a thrown request error ends in onFailure below instead
    // of escaping.
    val result = when (item.kind) {
        MemoryDraftKind.ImportProfile -> runCatching {
            runtimeClient.deleteMemoryImport(requestOwner.baseUrl, account, item.id)
        }

        MemoryDraftKind.ConversationReview -> runCatching {
            runtimeClient.actOnMemoryReview(
                requestOwner.baseUrl,
                account,
                item.id,
                "skip",
                "android_ignore_draft"
            )
        }
    }
    // Drop the outcome if the review owner changed while the request was running.
    if (requestOwner != memoryReviewRequestOwner()) return
    // A false result means the server declined. Un-hiding the key makes the draft visible again.
    result.onSuccess { confirmed ->
        if (confirmed) {
            resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + item.key
            memoryImportStatus = uiText("已忽略 ${item.title}。", "Ignored ${item.title}.")
            memoryReviews = memoryReviews.filterNot { it.id == item.id }
            if (item.kind == MemoryDraftKind.ImportProfile) {
                // Clears every profile slot locally until refreshOverview supplies the server's
                // view.
                memoryOverview = memoryOverview?.copy(
                    currentProfile = null,
                    candidateProfile = null,
                    staleProfiles = emptyList(),
                    unexpectedProfiles = emptyList(),
                    largestSourceFamily = null
                )
            }
            refreshOverview()
        } else {
            hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
            memoryImportStatus = uiText(
                "未能忽略 ${item.title}，请重试。",
                "Could not ignore ${item.title}; please retry."
            )
        }
    }.onFailure { error ->
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
        // The server's error message is shown as-is. The localized retry text is used only when it
        // has none.
        memoryImportStatus = error.message ?: uiText("忽略未完成，请重试。", "Ignore did not complete; please retry.")
    }
    busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
}
