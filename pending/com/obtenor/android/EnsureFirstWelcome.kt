/*
 * Posts the session id, the greeting name and a locale tag chosen by the english flag to the
 * first-welcome endpoint with the account's token, and returns the reply's session_id string.
 */
package com.obtenor.android

import org.json.JSONObject

private suspend fun ensureFirstWelcome(
    sessionId: String,
    preferredName: String,
    english: Boolean,
    client: RuntimeClient,
    baseUrl: String,
    account: AccountIdentity,
): String? {
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/first-welcome",
        body = JSONObject()
            .put("session_id", sessionId)
            .put("greeting_name", preferredName)
            .put("locale", if (english) "en-US" else "zh-CN"),
        token = account.accessToken,
    )
    return json.optStringOrNull("session_id")
}
