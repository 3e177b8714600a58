package com.obtenor.android

internal suspend fun AvatarViewModel.refreshCompanionState(
    targetUrl: String,
    requestGeneration: Long,
    requestOwnerKey: String,
    account: AccountIdentity
) {
    // Each branch rechecks the URL, generation and owner, since any of them can change while this
    // call is suspended.
    runCatching { runtimeClient.companionState(targetUrl, account) }
        .onSuccess { nextState ->
            if (
                targetUrl == runtimeBaseUrl &&
                requestGeneration == accountDataGeneration &&
                requestOwnerKey == chatOwnerKey()
            ) {
                // 访客模式下清空该字段后再应用。
                companionState = if (isGuestMode) {
                    nextState.copy(accountProfile = null)
                } else {
                    nextState
                }
                companionStateError = null
                companionStateNotice = null
            }
        }
        .onFailure { error ->
            // 先处理账号会话失效，不把它误报成接口缺失。
            if (
                targetUrl == runtimeBaseUrl &&
                requestGeneration == accountDataGeneration &&
                requestOwnerKey == chatOwnerKey()
            ) {
                // An expired session clears the state and shows no error or notice from this
                // screen.
                if (handleExpiredAccountSession(error)) {
                    companionState = null
                    companionStateError = null
                    companionStateNotice = null
                } else if (isHttpNotFound(error)) {
                    // 服务端没有该接口时，回退到本地构建的状态。
                    companionState = buildLocalCompanionStateFallback()
                    companionStateError = null
                    companionStateNotice = uiText(
                        "服务已连接，当前首页会汇总提醒、目标和记忆数据。",
                        "Service is connected. Home currently summarizes reminders, goals, and memory data."
                    )
                } else {
                    // Any other failure clears the state. The fallback text is the same in both
                    // languages.
                    companionState = null
                    companionStateError = error.message ?: uiText(
                        "Unable to read companion-state.",
                        "Unable to read companion-state."
                    )
                    companionStateNotice = null
                }
            }
        }
    // 只有当前网关代际允许写入结果后才结束刷新，避免切账号后旧请求提前释放。
    if (
        targetUrl == runtimeBaseUrl &&
        requestGeneration == accountDataGeneration &&
        requestOwnerKey == chatOwnerKey()
    ) {
        refreshingCompanionState = false
    }
}
