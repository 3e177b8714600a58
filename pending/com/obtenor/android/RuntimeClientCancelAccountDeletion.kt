package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cancels a pending deletion by re-sending the current password. The account name fills
 * account_name, user_id and memory_scope alike.
 */
internal suspend fun RuntimeClient.cancelAccountDeletion(
    accountName: String,
    currentPassword: String,
    androidDeviceId: String,
    baseUrl: String,
): AccountIdentity = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("account_name", accountName)
        .put("user_id", accountName)
        .put("memory_scope", accountName)
        .put("password", currentPassword)
        .put("device_id", androidDeviceId)
        .put("platform", "android")
    val response = requestJson("POST", baseUrl, "/auth/account/delete/cancel", payload)
    val account = response.optJSONObject("account")
    // The session ID depends only on the device, e.g. "android-abc" for device ID "abc".
    val sessionId = "android-${androidDeviceId}"
    // If the reply has no account object or lacks these fields, both fall back to the account name
    // sent.
    val userId = account?.optStringOrNull("user_id") ?: accountName
    val memoryScope = account?.optStringOrNull("memory_scope") ?: accountName
    AccountIdentity(
        sessionId = sessionId,
        userId = userId,
        memoryScope = memoryScope,
        accessToken = requireAccountAccessToken(response),
    )
}
