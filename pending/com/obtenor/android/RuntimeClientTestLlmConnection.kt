package com.obtenor.android

import org.json.JSONArray
import org.json.JSONObject

suspend fun RuntimeClient.testLlmConnection(
    account: AccountIdentity,
    accountMode: AccountMode,
    androidDeviceId: String?,
    responseMode: String?,
    llmBaseUrl: String?,
    llmModel: String?,
    deviceContext: DeviceContext,
    guestState: GuestState?,
    baseUrl: String
): RuntimeResponse {
    // This fixed probe prompt asks the model to reply only OK. It is sent as both user_message and
    // text.
    val prompt = "请只回复 OK，用于测试大模型连接。"
    // Memory review and conversation writes are disabled both at top level and inside context, so
    // the probe should leave no stored turn.
    val payload = JSONObject()
        .put("type", "golden")
        .put("task", "companion_chat")
        .put("user_message", prompt)
        .put("text", prompt)
        .put("session_id", account.sessionId)
        .put("account_session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("account_mode", accountMode.key)
        .put("device_id", androidDeviceId)
        .put("memory_allowed", accountMode != AccountMode.Guest)
        .put("response_mode", responseMode)
        .put("llm_base_url", llmBaseUrl)
        .put("llm_model", llmModel)
        .put("memory_review_enabled", false)
        .put("conversation_write_enabled", false)
        .put("diagnostic_probe", "llm_connection")
        .put("turn_history", JSONArray())
        .put(
            "context",
            deviceContext.toRuntimeJson()
                .put("diagnostic_probe", "llm_connection")
                .put("memory_review_enabled", false)
                .put("conversation_write_enabled", false)
        )
    // Guest fields are added only when the mode is Guest and a guest state exists. A null display
    // name is sent as explicit JSON null, so the key stays present.
    if (accountMode == AccountMode.Guest && guestState != null) {
        payload
            .put("guest_id", guestState.guestId)
            .put("guest_remaining_replies", guestState.remainingReplies)
            .put(
                "guest_profile",
                JSONObject()
                    .put("display_name", guestState.displayName ?: JSONObject.NULL)
                    .put("display_name_locked", guestState.displayNameLocked)
            )
    }

    val response = requestJson("POST", baseUrl, "/respond", payload, account.accessToken, timeoutMs = 90_000)
    val llm = response.optJSONObject("llm")
    // Model and base URL prefer the reported values and fall back to the configured ones. llmUsed
    // is null only when "llm" is absent. apiKeyConfigured stays null when its key is missing
    // instead of defaulting to false.
    return RuntimeResponse(
        responseText = response.optStringOrNull("responseText")
            ?: uiText("Service returned an empty response.", "Service returned an empty response."),
        taskId = response.optJSONObject("taskRoute")?.optStringOrNull("taskId"),
        llmUsed = llm?.optBoolean("used"),
        llmReason = llm?.optStringOrNull("reason"),
        model = llm?.optStringOrNull("model") ?: llm?.optStringOrNull("configuredModel"),
        baseUrl = llm?.optStringOrNull("baseUrl") ?: llm?.optStringOrNull("configuredBaseUrl"),
        configuredMode = llm?.optStringOrNull("configuredMode"),
        apiKeyConfigured = llm?.takeIf { it.has("apiKeyConfigured") }?.optBoolean("apiKeyConfigured"),
        weatherCard = response.extractWeatherCardFromRuntimeResponse()
    )
}
