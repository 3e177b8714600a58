package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class QrLoginApproveResult(
    val ok: Boolean,
    val status: String?,
    val accountName: String,
    val deviceName: String,
)

suspend fun RuntimeClient.approveQrLogin(
    payload: QrLoginPayload,
    account: AccountIdentity,
    androidDeviceId: String,
    androidDeviceName: String,
    baseUrl: String,
): QrLoginApproveResult = withContext(Dispatchers.IO) {
    /**
     * account_name and user_id both carry userId. The access token goes in the body as well as in
     * the request's token argument.
     */
    val body = JSONObject()
        .put("nonce", payload.nonce)
        .put("account_name", account.userId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("access_token", account.accessToken)
        .put("app_session_id", account.sessionId)
        .put("approver_device_id", androidDeviceId)
        .put("approver_device_name", androidDeviceName)
        .put("approver_platform", "android")
        .put("privacy_mode", "cloud_sync")
        .put("data_class", "P3_telemetry")

    val json = requestJson(
        "POST",
        baseUrl,
        "/auth/qr-login/${encode(payload.sessionId)}/approve",
        body,
        account.accessToken,
    )

    val session = json.optJSONObject("session")
    val accountData = json.optJSONObject("account")
    /**
     * Device info may sit at the top level or inside session; the top level wins.
     */
    val device = json.optJSONObject("device") ?: session?.optJSONObject("device")
    /**
     * Each field falls back: status from session, then the root; account name to the caller's
     * userId; device name to the one in the QR payload. Only status can end up null.
     */
    QrLoginApproveResult(
        ok = json.optBoolean("ok", false),
        status = session?.let { optStringOrNull(it, "status") } ?: optStringOrNull(json, "status"),
        accountName = accountData?.let { optStringOrNull(it, "account_name") } ?: account.userId,
        deviceName = device?.let { optStringOrNull(it, "device_name") } ?: payload.requestDeviceName,
    )
}
