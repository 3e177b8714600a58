/*
 * Wraps the backend's billing, release-check and QR-login endpoints in suspend functions that run
 * on the IO dispatcher and return typed results. Every call goes through requestJson, which opens
 * a connection for the joined base URL and path and sends an optional JSON body. It turns 2xx
 * replies into a JSONObject and anything else into RuntimeHttpException. Each request reads
 * cancellationGeneration once and passes that value to checkRequestAllowed between its steps.
 * approveQrLogin chains several of these requests into a polling loop that ends only on a terminal
 * status or a thrown error.
 */
package com.obtenor.android

import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part of the class RuntimeClient. This part holds the billing, release and
// QR login requests, the JSON request helper, the URL helpers and the confirmation summary.
// Members used here but declared in other parts:
// private fun checkRequestAllowed(generation: Long)
// private fun trackedConnection(endpoint: String): HttpURLConnection
class RuntimeClient {
    private companion object

    /**
     * Runs the phone side of a QR login: it creates a confirmation, polls its status every two
     * seconds and approves it when the server allows. Once approved, it reports whether the local
     * desktop integration is active.
     */
    suspend fun approveQrLogin(
        baseUrl: String,
        payload: QrLoginPayload,
        account: AccountIdentity,
        androidDeviceId: String,
        androidDeviceName: String,
    ): QrLoginApproveResult = withContext(Dispatchers.IO) {
        val publicCase = payload.publicQrCase.trim()
        // A blank case after trimming returns at once, and no request is sent.
        if (publicCase.isBlank()) return@withContext QrLoginApproveResult(false, uiText("二维码不完整。", "The QR code is incomplete."), listOf(uiText("重新生成二维码。", "Generate a new QR code.")), null)
        // Every QR request uses longer timeouts than requestJson's defaults of 8 s to connect and
        // 25 s to read.
        val confirmation = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/integrations/qr-login-confirmations",
            body = JSONObject().apply {
                put("session_id", account.sessionId)
                put("user_id", account.userId)
                put("memory_scope", account.memoryScope)
                put("public_qr_case", publicCase)
                put("android_device_id", androidDeviceId)
                put("android_device_name", androidDeviceName)
            },
            accessToken = account.accessToken,
            connectTimeoutMs = 12000,
            readTimeoutMs = 30000,
        )
        // Without a confirmation_id the status and approve URLs can't be built, so the call
        // returns a failure instead.
        val confirmationId = confirmation.optStringOrNull("confirmation_id")
            ?: return@withContext QrLoginApproveResult(false, uiText("二维码确认已创建，但没有返回状态。", "The QR confirmation was created, but no status was returned."), listOf(uiText("重新扫描或生成新的二维码。", "Rescan, or generate a new QR code.")), null)

        // Assigned only in the branches that break, so it is always set when the loop exits.
        var result: QrLoginApproveResult
        while (true) {
            val status = requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/integrations/qr-login-confirmations/${encode(confirmationId)}/status",
                body = JSONObject().apply {
                    put("session_id", account.sessionId)
                    put("user_id", account.userId)
                    put("memory_scope", account.memoryScope)
                },
                accessToken = account.accessToken,
                connectTimeoutMs = 12000,
                readTimeoutMs = 30000,
            )
            val code = status.optStringOrNull("status")
            when {
                // Approval counts when either the boolean flag is true or the status code is one
                // of three success codes.
                status.optBoolean("approved", false) ||
                    code in setOf("phone_approved", "desktop_activated", "desktop_verified") -> {
                    // Success on the server side is not enough; the result is ok only when the
                    // local integration also reports "active": true.
                    val active = requestJson("GET", baseUrl, "/local/integration/status", connectTimeoutMs = 12000, readTimeoutMs = 30000)
                    result = if (active.optBoolean("active", false)) {
                        QrLoginApproveResult(true, uiText("桌面集成已启用。", "Desktop integration is active."), listOf(uiText("可以回到 Windows 端使用 Avatar Code。", "You can return to Avatar Code on Windows."), uiText("手机授权码不会显示或保存。", "Your phone authorization code is not shown or stored.")), null)
                    } else {
                        QrLoginApproveResult(false, uiText("桌面集成还没有连接。", "Desktop integration is not connected yet."), listOf(uiText("保持手机授权页打开。", "Keep the phone approval page open."), uiText("回到 Windows 端并生成新的二维码。", "Return to Windows and generate a new QR code.")), null)
                    }
                    break
                }
                // Each terminal code ends the loop with its own message. Any other code, including
                // null, falls through to the approve step and another poll.
                code == "expired" -> {
                    result = QrLoginApproveResult(false, uiText("这个二维码来自旧的本地集成会话。", "This QR code came from an older local integration session."), listOf(uiText("在 Windows 端退出后重新登录，再生成新的二维码。", "Sign out and sign in again on Windows, then generate a new QR code.")), null)
                    break
                }
                code == "failed" -> {
                    result = QrLoginApproveResult(false, uiText("手机授权未完成。", "Phone authorization did not complete."), listOf(uiText("在 Windows 端生成新的二维码后重试。", "Try again after generating a new QR code on Windows.")), null)
                    break
                }
                code == "cancelled" -> {
                    result = QrLoginApproveResult(false, uiText("这个二维码确认已取消。", "This QR confirmation was cancelled."), listOf(uiText("在 Windows 端生成新的二维码后重试。", "Try again after generating a new QR code on Windows.")), null)
                    break
                }
            }
            // Approval is posted after the status check, so its effect shows up on the next poll.
            // It is sent again on every pass in which can_approve is still true.
            if (status.optBoolean("can_approve", false)) {
                requestJson(
                    method = "POST",
                    baseUrl = baseUrl,
                    path = "/integrations/qr-login-confirmations/${encode(confirmationId)}/approve",
                    body = JSONObject().apply {
                        put("session_id", account.sessionId)
                        put("user_id", account.userId)
                        put("memory_scope", account.memoryScope)
                    },
                    accessToken = account.accessToken,
                    connectTimeoutMs = 12000,
                    readTimeoutMs = 30000,
                )
            }
            // Blocks the IO worker thread for two seconds between polls; the loop itself has no
            // limit on the number of passes.
            Thread.sleep(2_000)
        }
        result
    }
}
