package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirmPasswordReset(
    identifier: String,
    code: String,
    newPassword: String,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    // The identifier is sent as phone, e-mail or account name depending on its shape.
    val isMainlandPhone = isMainlandMobileIdentifier(identifier)
    // The phone check runs first, so an identifier that passes it is never treated as e-mail, even
    // if it contains "@".
    val isEmail = !isMainlandPhone && identifier.contains("@")
    // Exactly one of account_name, email and phone carries the identifier; the other two are empty
    // strings. The new password is also sent as confirm_password.
    val payload = JSONObject()
        .put("account_name", if (isEmail || isMainlandPhone) "" else identifier)
        .put("email", if (isEmail) identifier else "")
        .put("phone", if (isMainlandPhone) identifier else "")
        .put("code", code)
        .put("new_password", newPassword)
        .put("confirm_password", newPassword)
        .put("platform", "android")
    // Phone identifiers use the SMS endpoint. E-mail addresses and account names share the other
    // endpoint.
    val response = requestJson(
        "POST",
        baseUrl,
        if (isMainlandPhone) "/auth/password-reset/sms/confirm" else "/auth/password-reset/confirm",
        payload,
    )
    // Throws unless ok is true, so the function never returns false.
    if (!response.optBoolean("ok", false)) {
        error(response.optStringOrNull("error") ?: "password_reset_failed")
    }
    true
}
