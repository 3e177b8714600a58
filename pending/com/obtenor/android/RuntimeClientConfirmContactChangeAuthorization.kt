package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirmContactChangeAuthorization(
    account: AccountIdentity,
    operation: String,
    target: String,
    code: String,
    baseUrl: String,
): ContactChangeAuthorization = withContext(Dispatchers.IO) {
    val response = requestJson(
        "POST",
        baseUrl,
        "/auth/contact-change/confirm",
        JSONObject()
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("operation", operation)
            .put("target", target)
            .put("code", code)
            .put("platform", "android"),
        accessToken = account.accessToken,
    )
    // A reply without an authorization token throws "contact_authorization_missing" instead of
    // returning a partial authorization.
    val token = response.optStringOrNull("authorization_token")
        ?: error("contact_authorization_missing")
    // Operation and target repeat the caller's inputs, not the reply. A missing expires_at becomes
    // an empty string.
    ContactChangeAuthorization(
        operation = operation,
        target = target,
        token = token,
        expiresAt = response.optStringOrNull("expires_at").orEmpty(),
    )
}
