package com.obtenor.android

internal suspend fun AvatarViewModel.applyPendingMemoryImport(
    requestOwner: MemoryReviewRequestOwner,
    account: AccountIdentity,
    jobId: String,
) {
        val applyResult = runCatching {
            runtimeClient.applyMemoryImport(requestOwner.baseUrl, account, jobId)
        }
        // A result for a previous review owner is dropped.
        if (requestOwner != memoryReviewRequestOwner()) return
        applyResult.onSuccess { applied ->
            memoryImportStatus = if (applied) {
                uiText("Applied to shared service memory.", "Applied to shared service memory.")
            } else {
                uiText("Service did not apply this draft.", "Service did not apply this draft.")
            }
            if (applied) {
                // The resolved key is the job id with an "import:" prefix.
                resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + "import:$jobId"
            }
            // The overview is refreshed after any completed call, even when the service did not
            // apply the draft.
            refreshOverview()
        }.onFailure { error ->
            memoryImportStatus = error.message ?: uiText("Failed to apply memory draft.", "Failed to apply memory draft.")
        }
        applyingMemory = false
}
