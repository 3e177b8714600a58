/*
 * Drives the approval of a scanned web-login QR code and builds JSON snapshots of app state and
 * recent chat turns. approveQrLoginPayload checks that the payload is current and unexpired and
 * moves the scan flow from Confirming to Approving. It then sends the approval in a coroutine and
 * moves the flow to Finished on success or back to Confirming on failure. cancelQrLoginPayload
 * invalidates the flow and cancels both jobs. The two JSON builders read the same messages list
 * and keep only user and assistant turns.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var appContext: Context

    internal lateinit var runtimeClient: RuntimeClient

    /**
     * Chat history read by both JSON builders.
     */
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    private var qrVerificationJob: Job? = null

    private var qrApprovalJob: Job? = null
    /**
     * Set before the network call and cleared only after a confirmed result, so a failure or
     * cancellation mid-call leaves it true and cancelQrLoginPayload reports that an approval may
     * have taken effect.
     */
    private var qrApprovalOutcomeUnknown = false

    private lateinit var qrScanFlow: QrScanFlow

    internal fun approveQrLoginPayload(
        attempt: QrScanAttempt?,
        payload: QrLoginPayload,
    ) {
        // Drops stale calls: a payload other than the one held, or an attempt that is no longer
        // current in Confirming.
        if (
            payload != qrLoginPayload ||
            !isQrScanCurrent(attempt, QrScanPhase.Confirming)
        ) {
            return
        }
        // isAfter is strict, so a payload expiring exactly now counts as expired.
        if (!payload.expiresAt.isAfter(Instant.now())) {
            cancelQrLoginPayload()
            qrLoginError = uiText(
                "二维码已过期，请重新扫码。",
                "The QR code expired. Scan a new one.",
            )
            return
        }
        // The phase change must succeed before anything is sent; if another path already moved the
        // flow, nothing is sent.
        if (!qrScanFlow.transition(
                expected = attempt,
                owner = qrScanOwner(),
                allowed = qrScanAllowed(),
                from = QrScanPhase.Confirming,
                to = QrScanPhase.Approving,
            )
        ) {
            return
        }
        publishQrScanState()
        approvingQrLogin = true
        qrApprovalOutcomeUnknown = true
        qrLoginError = null
        qrLoginStatus = uiText("正在确认网页登录。", "Approving Web login.")
        // Identity, URL and device details are captured here, so the coroutine sends the values
        // from the moment of approval.
        val identity = currentAccount()
        val baseUrl = runtimeBaseUrl
        val deviceId = stableAndroidDeviceId()
        val deviceName = androidDeviceName()
        qrApprovalJob = viewModelScope.launch {
            try {
                if (!isQrScanCurrent(attempt, QrScanPhase.Approving)) {
                    return@launch
                }
                val result = runtimeClient.approveQrLogin(
                    baseUrl = baseUrl,
                    payload = payload,
                    identity = identity,
                    deviceId = deviceId,
                    deviceName = deviceName,
                )
                // Rechecked after the suspending call, because a cancel or a new scan may have
                // replaced this attempt while the request was in flight; a stale result then
                // changes no state.
                if (!isQrScanCurrent(attempt, QrScanPhase.Approving)) {
                    return@launch
                }
                // A response without ok throws into the generic catch below and is handled like a
                // network failure.
                check(result.ok) { "Web login approval was not confirmed" }
                qrScanFlow.transition(
                    expected = attempt,
                    owner = qrScanOwner(),
                    allowed = qrScanAllowed(),
                    from = QrScanPhase.Approving,
                    to = QrScanPhase.Finished,
                )
                publishQrScanState()
                qrLoginStatus = uiText(
                    "网页已登录并绑定此账号。",
                    "Web is signed in and bound to this account.",
                )
                qrApprovalOutcomeUnknown = false
                qrLoginPayload = null
                refreshOverview()
                refreshCompanionState()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Throwable) {
                if (!isQrScanCurrent(attempt, QrScanPhase.Approving)) {
                    return@launch
                }
                // Returning to Confirming lets the user retry with the same payload, and
                // qrApprovalOutcomeUnknown stays true because the server may already have accepted
                // it.
                qrScanFlow.transition(
                    expected = attempt,
                    owner = qrScanOwner(),
                    allowed = qrScanAllowed(),
                    from = QrScanPhase.Approving,
                    to = QrScanPhase.Confirming,
                )
                publishQrScanState()
                qrLoginError = qrLoginApproveMessage(cause)
                qrLoginStatus = uiText(
                    "确认结果尚不明确，请先在网页核对。重试仍针对同一个二维码。",
                    "The outcome is uncertain. Check the browser first; retry uses the same QR code.",
                )
            } finally {
                // The busy flag is cleared only while this attempt is current, so a stale job that
                // finishes late cannot clear a newer attempt's flag.
                if (isQrScanCurrent(attempt)) {
                    approvingQrLogin = false
                }
            }
        }
    }

    fun cancelQrLoginPayload() {
        // Read before invalidate and the publish below, which may change the phase.
        val approvalSent = qrApprovalOutcomeUnknown || qrScanUi.phase == QrScanPhase.Approving
        // Invalidating first makes any running job fail its isQrScanCurrent checks, so results
        // that arrive after cancel are dropped.
        qrScanFlow.invalidate()
        qrVerificationJob?.cancel()
        qrApprovalJob?.cancel()
        qrVerificationJob = null
        qrApprovalJob = null
        resolvingQrLogin = false
        approvingQrLogin = false
        qrLoginPayload = null
        qrLoginError = null
        publishQrScanState()
        qrLoginStatus = if (approvalSent) {
            uiText(
                "确认请求已发出，关闭不会撤销已生效的登录，请在网页核对结果。",
                "Approval was requested. Closing cannot revoke an accepted login; check the browser.",
            )
        } else {
            uiText(
                "已关闭扫码，未发送新的登录确认。",
                "Scanner closed. No new login approval was sent.",
            )
        }
    }

    private fun feedbackDiagnostics(): JSONObject {
        // A failed package lookup or a null versionName falls back to "unknown".
        val versionName = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
        val identity = currentAccount()
        return JSONObject()
            .put("platform", "android")
            .put("app_version", versionName)
            .put("runtime_base_url", runtimeBaseUrl)
            .put("user_id", identity.userId)
            .put("memory_scope", identity.memoryScope)
            .put("session_id", identity.sessionId)
            .put("device_id", stableAndroidDeviceId())
            .put("account_mode", accountMode.key)
            .put("runtime_health_ok", health?.ok == true)
            .put("runtime_health_error", healthError ?: JSONObject.NULL)
            .put("chat_error", chatError ?: JSONObject.NULL)
            .put("last_task_id", lastTaskId ?: JSONObject.NULL)
            .put("timezone", deviceContext.timeZoneId)
            .put("locale", deviceContext.localeTag)
    }

    private fun feedbackRecentContext(): JSONArray {
        val result = JSONArray()
        // Roles are filtered before counting, so this keeps the last six user or assistant
        // messages, oldest first, with text cut to 600 characters.
        messages
            .filter { it.role == "user" || it.role == "assistant" }
            .takeLast(6)
            .forEach { message ->
                result.put(
                    JSONObject()
                        .put("role", message.role)
                        .put("text", message.text.take(600))
                        .put("created_at", Instant.ofEpochMilli(message.createdAt).toString())
                        .apply {
                            message.weatherCard?.let { put("weather_card", it.toJson()) }
                        },
                )
            }
        return result
    }

    private fun runtimeTurnHistoryForMessage(): JSONArray {
        val result = JSONArray()
        // Same shape as the feedback context, but with up to eight turns, 900 characters, the text
        // under both content and text, and slot references when present; with ten qualifying
        // messages, the first two are dropped.
        messages
            .filter { it.role == "user" || it.role == "assistant" }
            .takeLast(8)
            .forEach { message ->
                result.put(
                    JSONObject()
                        .put("role", message.role)
                        .put("content", message.text.take(900))
                        .put("text", message.text.take(900))
                        .put("created_at", Instant.ofEpochMilli(message.createdAt).toString())
                        .apply {
                            message.weatherCard?.let { put("weather_card", it.toJson()) }
                            message.slotRefs?.let { put("slot_refs", it.toJson()) }
                        },
                )
            }
        return result
    }
}
