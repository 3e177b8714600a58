package com.obtenor.android

import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun com.obtenor.android.RuntimeClient.updateProactivePaused(
    account: AccountIdentity,
    paused: Boolean,
    baseUrl: String,
): ProactivePreferences = withContext(Dispatchers.IO) {
    // The timezone always comes from the device's current default zone.
    val body = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("timezone", ZoneId.systemDefault().id)
        .put("proactive_paused", paused)

    val json = requestJson("PATCH", baseUrl, "/proactive-preferences", body, accessToken = account.accessToken)
    val preferences = json.optJSONObject("preferences")
    // The call fails unless ok is true and proactive_paused is echoed back as a real boolean.
    if (!json.optBoolean("ok") || preferences?.opt("proactive_paused") !is Boolean) {
        throw IllegalStateException("proactive_pause_receipt_missing".toString())
    }
    json.optJSONObject("preferences").toProactivePreferences()
}
