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
     * Volatile so a value written on another thread is seen by requestJson, which reads it once
     * per request.
     */
    @Volatile
    private var cancellationGeneration: Long = 0L
    /**
     * Concurrent key set, because requests on IO threads run in parallel; requestJson removes each
     * connection in its finally block whatever the outcome.
     */
    private val activeConnections: ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> =
        ConcurrentHashMap.newKeySet()

    /**
     * The order id is URL-encoded, so characters such as '/' stay inside a single path segment.
     */
    suspend fun billingOrder(baseUrl: String, account: AccountIdentity, orderId: String): BillingOrderResult =
        withContext(Dispatchers.IO) {
            toBillingOrderResult(
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = "/billing/orders/${encode(orderId)}",
                    accessToken = account.accessToken,
                ),
            )
        }

    /**
     * Sends an empty JSONObject, so requestJson marks the connection for output, sets the JSON
     * content type and writes "{}" as the body.
     */
    suspend fun reconcileBillingOrder(baseUrl: String, account: AccountIdentity, orderId: String): BillingOrderResult =
        withContext(Dispatchers.IO) {
            toBillingOrderResult(
                requestJson(
                    method = "POST",
                    baseUrl = baseUrl,
                    path = "/billing/orders/${encode(orderId)}/reconcile",
                    body = JSONObject(),
                    accessToken = account.accessToken,
                ),
            )
        }

    /**
     * Builds the result here instead of through toBillingOrderResult. The error fields are always
     * false or null, ok is false when the reply has no "ok" key, and entitlement is set only when
     * the reply holds an "entitlement" object.
     */
    suspend fun restoreBillingPurchases(baseUrl: String, account: AccountIdentity): BillingOrderResult =
        withContext(Dispatchers.IO) {
            val json = requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/billing/restore",
                body = JSONObject(),
                accessToken = account.accessToken,
            )
            BillingOrderResult(
                ok = json.optBoolean("ok", false),
                errorRetryable = false,
                errorTransient = false,
                errorMessage = null,
                payload = null,
                entitlement = json.optJSONObject("entitlement")?.toBillingEntitlement(),
            )
        }

    /**
     * Reads the release from several key spellings and takes the first one present in each group.
     * A 404 becomes fallbackAndroidReleaseInfo(), and every other HTTP error is rethrown.
     */
    suspend fun latestAndroidRelease(baseUrl: String): AndroidReleaseInfo = withContext(Dispatchers.IO) {
        try {
            val json = requestJson("GET", baseUrl, "/android/releases/latest")
            // Falls back to an empty string, which makes the derived ok flag false when the reply
            // has no "ok" key.
            val versionName = json.optStringOrNull("version_name")
                ?: json.optStringOrNull("versionName")
                ?: json.optStringOrNull("latest_version")
                ?: json.optStringOrNull("latestVersion")
                ?: ""
            val versionCode = json.optIntOrNull("version_code")
                ?: json.optIntOrNull("versionCode")
                ?: json.optIntOrNull("latest_version_code")
                ?: json.optIntOrNull("latestVersionCode")
                ?: 0
            AndroidReleaseInfo(
                ok = json.optBoolean("ok", versionName.isNotBlank() && versionCode > 0),
                versionName = versionName,
                versionCode = versionCode,
                apkUrl = json.optStringOrNull("apk_url")
                    ?: json.optStringOrNull("apkUrl")
                    ?: json.optStringOrNull("download_url")
                    ?: json.optStringOrNull("downloadUrl")
                    ?: "",
                sha256 = json.optStringOrNull("sha256") ?: json.optStringOrNull("sha256_hash") ?: "",
                publishedAt = json.optStringOrNull("published_at")
                    ?: json.optStringOrNull("publishedAt")
                    ?: json.optStringOrNull("updated_at")
                    ?: json.optStringOrNull("updatedAt")
                    ?: "",
                forceUpdate = json.optBoolean("force_update", json.optBoolean("forceUpdate", false)),
                releaseNotes = json.optJSONArray("release_notes").toStringValues()
                    .ifEmpty { json.optJSONArray("releaseNotes").toStringValues() },
                downloadPageUrl = json.optStringOrNull("download_page_url")
                    ?: json.optStringOrNull("downloadPageUrl")
                    ?: "",
            )
        } catch (err: RuntimeHttpException) {
            // Only "not found" maps to the fallback; network and server errors still reach the
            // caller.
            if (err.statusCode != 404) throw err
            fallbackAndroidReleaseInfo()
        }
    }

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

    /**
     * Runs one blocking HTTP exchange and returns the parsed JSON object. JSONObject throws
     * JSONException when a 2xx body is not a JSON object.
     */
    private fun requestJson(
        method: String,
        baseUrl: String,
        path: String,
        body: JSONObject? = null,
        accessToken: String? = null,
        connectTimeoutMs: Int = 8_000,
        readTimeoutMs: Int = 25_000,
    ): JSONObject {
        // Read once so every checkRequestAllowed call below gets the same value, even if the field
        // changes mid-request.
        val generation = cancellationGeneration
        // Checks are placed before connecting, before writing the body, before reading the
        // response and before parsing.
        checkRequestAllowed(generation)
        val endpoint = "${normalizeBaseUrl(baseUrl)}$path"
        val connection = trackedConnection(endpoint)
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header at all, rather than an empty
            // bearer value.
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (body != null) {
                // Output is enabled only when there is a body, so GET requests never open the
                // output stream.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                checkRequestAllowed(generation)
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            checkRequestAllowed(generation)
            // Reading responseCode sends the request and waits for the status line, bounded by the
            // timeouts set above.
            val status = connection.responseCode
            // Error responses carry their body on the error stream when the server sends one.
            val text = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                (connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() }
            }
            checkRequestAllowed(generation)
            // Any status outside 200..299 throws with the status and the raw body text;
            // latestAndroidRelease depends on this to detect 404.
            if (connection.responseCode !in 200..299) throw RuntimeHttpException(connection.responseCode, text)
            return JSONObject(text)
        } finally {
            // Runs on success, on HTTP errors and on failed checks alike, so no connection stays
            // in activeConnections.
            activeConnections.remove(connection)
            connection.disconnect()
        }
    }

    /**
     * Surrounding whitespace and every trailing slash are removed, so a base ending in "//" still
     * joins "/billing/restore" with a single slash.
     */
    private fun normalizeBaseUrl(baseUrl: String): String = baseUrl.trim().trimEnd('/')

    /**
     * Adds the account's three scope values as a query string. Keys and values are form-encoded,
     * so a session id "a b" becomes "session_id=a+b". The path must not already contain a query,
     * because '?' is appended unconditionally.
     */
    internal fun scopedPath(path: String, account: AccountIdentity): String {
        val query = listOf(
            "session_id" to account.sessionId,
            "user_id" to account.userId,
            "memory_scope" to account.memoryScope,
        ).joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
        return "$path?$query"
    }

    /**
     * Form encoding turns a space into '+' and a '/' into "%2F".
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Builds a one-line confirmation text for a tool execution. Reminder tools get a specific
     * wording, and any other tool gets "Confirm" with its name, or "action" when no toolName is
     * given.
     */
    private fun buildConfirmationSummary(execution: JSONObject, result: JSONObject): String {
        val toolName = execution.optStringOrNull("toolName") ?: "action"
        if (toolName == "reminder_update") {
            // An update falls back to previous_topic and then to a generic phrase, so the text is
            // never empty.
            val topic = result.optStringOrNull("topic")
                ?: result.optStringOrNull("previous_topic")
                ?: uiText("这条提醒", "this reminder")
            val dueAt = result.optStringOrNull("due_at")
            return if (dueAt != null) {
                uiText(
                    "修改提醒：$topic - ${formatRuntimeTime(dueAt)}",
                    "Update reminder: $topic - ${formatRuntimeTime(dueAt)}",
                )
            } else {
                uiText("修改提醒：$topic", "Update reminder: $topic")
            }
        }
        if (toolName == "reminder") {
            // A new reminder falls back to "item" instead; for toolName "reminder" with item
            // "call" and no due_at, the English text is "Create reminder: call".
            val topic = result.optStringOrNull("topic")
                ?: result.optStringOrNull("item")
                ?: uiText("这条提醒", "this reminder")
            val dueAt = result.optStringOrNull("due_at")
            return if (dueAt != null) {
                uiText(
                    "创建提醒：$topic - ${formatRuntimeTime(dueAt)}",
                    "Create reminder: $topic - ${formatRuntimeTime(dueAt)}",
                )
            } else {
                uiText("创建提醒：$topic", "Create reminder: $topic")
            }
        }
        return uiText("确认 $toolName", "Confirm $toolName")
    }
}
