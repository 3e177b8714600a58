/*
 * Submits a phone number with its verification code to the phone-bind confirm endpoint on the IO
 * dispatcher, authorised by the account's access token, and converts the reply into an
 * AccountSecurityStatus via parseAccountSecurity.
 */
package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirmPhoneBinding(
    account: AccountIdentity,
    phone: String,
    code: String,
    baseUrl: String,
): AccountSecurityStatus = withContext(Dispatchers.IO) {
    // Same body as the email confirmation except that the phone key replaces email; userId again
    // fills both account_name and user_id.
    val payload = JSONObject()
        .put("account_name", account.userId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("phone", phone)
        .put("code", code)
        .put("platform", "android")
    parseAccountSecurity(
        requestJson(
            "POST",
            baseUrl,
            "/auth/phone-bind/confirm",
            payload,
            accessToken = account.accessToken,
        ),
    )
}
