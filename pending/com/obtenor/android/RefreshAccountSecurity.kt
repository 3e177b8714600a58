package com.obtenor.android

internal suspend fun AvatarViewModel.refreshAccountSecurity(
    requestGeneration: Long,
    requestOwnerKey: String,
    account: AccountIdentity,
    enforceVerificationGate: Boolean,
    loadAccountDataWhenVerified: Boolean
) {
    // Failures are captured here and are only acted on after the staleness check below.
    val result = runCatching { runtimeClient.accountSecurity(runtimeBaseUrl, account) }
    // 请求代际或账号已变化时丢弃结果，也不结束忙碌状态。
    if (
        requestGeneration != accountDataGeneration ||
        requestOwnerKey != chatOwnerKey()
    ) return
    result
        .onSuccess { status ->
            accountSecurityStatus = status
            // When the caller enforces the gate and policy requires phone verification, the user
            // is sent to the account hub and account data is not synced.
            if (
                enforceVerificationGate &&
                runtimeAccessPolicy.phoneVerificationRequiredForGeneration &&
                !status.aiGenerationAllowed
            ) {
                requestedAccountSection = AccountSection.AccountHub
                selectedTab = AppTab.account
                accountSecurityMessage = uiText(
                    "使用 AI 对话前，请先完成手机号验证。",
                    "Verify your mobile number before using AI chat."
                )
            } else if (loadAccountDataWhenVerified) {
                syncAccountDataAfterStartup()
            }
        }
        .onFailure { error ->
            accountSecurityMessage = uiText(
                "无法读取账号安全状态：${error.message ?: "请稍后重试"}",
                "Could not load account security: ${error.message ?: "try again later"}"
            )
        }
    // Reached on both success and failure, but stale results returned above and leave the flag
    // unchanged.
    accountSecurityBusy = false
}
