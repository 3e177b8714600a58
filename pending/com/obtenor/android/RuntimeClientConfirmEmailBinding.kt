/*
 * Submits an email address with its verification code to the email-bind confirm endpoint on the IO
 * dispatcher, authorised by the account's access token, and converts the reply into an
 * AccountSecurityStatus via parseAccountSecurity.
 */
package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirmEmailBinding(
    account: AccountIdentity,
    email: String,
    code: String,
    baseUrl: String,
): AccountSecurityStatus = withContext(Dispatchers.IO) {
    // The userId is sent as both account_name and user_id, alongside the memory scope, and
    // platform is fixed to android.
    val payload = JSONObject()
        .put("account_name", account.userId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("email", email)
        .put("code", code)
        .put("platform", "android")
    parseAccountSecurity(
        requestJson(
            "POST",
            baseUrl,
            "/auth/email-bind/confirm",
            payload,
            accessToken = account.accessToken,
        ),
    )
}
