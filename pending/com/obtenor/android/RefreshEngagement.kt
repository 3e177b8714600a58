package com.obtenor.android

internal suspend fun AvatarViewModel.refreshEngagement(
    generation: Long,
    ownerKey: String,
    account: AccountIdentity
) {
    // The summary and ledger arrive as one pair and are applied only while the generation and
    // owner still match.
    runCatching { runtimeClient.engagementSummary(runtimeBaseUrl, account) }
        .onSuccess { (summary, ledger) ->
            if (
                generation == accountDataGeneration &&
                ownerKey == chatOwnerKey()
            ) {
                engagementSummary = summary
                engagementLedger = ledger
                engagementStatus = uiText(
                    "积分由服务端根据有效行为发放。",
                    "Points are granted by the server for eligible activity."
                )
            }
        }
        .onFailure { error ->
            if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
                engagementStatus = uiText(
                    "无法读取积分状态：${error.message ?: "请稍后重试"}",
                    "Could not load points status: ${error.message ?: "try again later"}"
                )
            }
        }
    // A stale request leaves the flag set for the current request to clear.
    if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
        loadingEngagement = false
    }
}
