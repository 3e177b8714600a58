package com.obtenor.android

internal suspend fun AvatarViewModel.refreshHealth(targetUrl: String) {
    val result = runCatching { runtimeClient.health(targetUrl) }
    result.onSuccess {
        // The URL may have changed while the check ran; only the current URL's result is applied.
        if (targetUrl == runtimeBaseUrl) {
            health = it
            lastHealthUrl = targetUrl
            healthError = null
            runtimeSaveStatus = uiText("连接成功：$targetUrl", "Connected: $targetUrl")
        }
    }
    result.onFailure { error ->
        if (targetUrl == runtimeBaseUrl) {
            health = null
            lastHealthUrl = targetUrl
            healthError = error.message
                ?: uiText("Unable to connect to the service.", "Unable to connect to the service.")
            runtimeSaveStatus = uiText("连接失败：$targetUrl", "Connection failed: $targetUrl")
        }
    }
    // A stale check leaves the flag to the current URL's request.
    if (targetUrl == runtimeBaseUrl) {
        checkingHealth = false
    }
}
