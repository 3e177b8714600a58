/*
 * Saves the active chat session with a title and preview worked out from its messages, keeps a
 * stable device id and name, and runs the QR web-login scan as a phase machine held by qrScanFlow.
 * Every QR entry point builds a QrScanOwner from the runtime URL, the account identifiers and
 * qrAuthEpoch, and passes it to qrScanFlow together with the account readiness check. After each
 * phase change, publishQrScanState copies the flow's snapshot into qrScanUi. A scan moves from
 * Camera or Manual to Verifying. A coroutine kept in qrVerificationJob then asks the runtime about
 * the code and moves to Confirming on success, or back to Manual on failure.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows one part of the AvatarViewModel class: the chat session persistence,
// the device identity helpers and the QR login scan flow with its verification job.
// Members declared in other parts and used here:
//   val runtimeBaseUrl: String
//   val accountSessionId: String
//   val accountUserId: String
//   val accountMemoryScope: String
//   var qrLoginPayload: QrLoginPayload?
//   var qrLoginStatus: String?
//   var qrLoginError: String?
//   var qrScanUi: QrScanSnapshot
//   var qrCameraPermissionRequestNonce: Long
//   var resolvingQrLogin: Boolean
//   val activeChatSessionId: String?
//   fun qrLoginAccountReadiness(): AccountReadiness
//   fun cancelQrLoginPayload()
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("banivia_app", Context.MODE_PRIVATE)
    private val pocketStore = PocketStore(prefs)
    private val runtimeClient = RuntimeClient()
    private val chatSessionStore = ChatSessionStore(application, pocketStore)
    private val qrScanFlow = QrScanFlow()
    private val chatSessions = mutableStateListOf<ChatSession>()
    private val messages = mutableStateListOf<ChatMessage>()
    /**
     * Goes into every QrScanOwner built here, so a different value gives a different owner for
     * qrScanFlow to compare against.
     */
    private var qrAuthEpoch = 0L
    private var qrVerificationJob: Job? = null
    private var qrApprovalOutcomeUnknown = false

    /**
     * Does nothing when there is no active id or the id is not in chatSessions. Only messages that
     * pass persistableChatMessages are counted or saved.
     */
    private fun persistActiveChatSession() {
        val sessionId = activeChatSessionId ?: return
        val currentIndex = chatSessions.indexOfFirst { it.id == sessionId }
        if (currentIndex < 0) return
        val visibleMessages = persistableChatMessages(messages)
        // With nothing left to keep, the session is deleted from the store, but its entry stays in
        // chatSessions.
        if (visibleMessages.isEmpty()) {
            chatSessionStore.deleteSession(sessionId)
            return
        }
        val current = chatSessions[currentIndex]
        // updatedAt becomes the newest createdAt among the kept messages and falls back to the old
        // value only if maxOfOrNull finds none.
        val updated = current.copy(
            title = chatSessionTitle(current),
            updatedAt = visibleMessages.maxOfOrNull { it.createdAt } ?: current.updatedAt,
            messageCount = visibleMessages.size,
            preview = chatSessionPreview(),
        )
        chatSessions[currentIndex] = updated
        // Re-sorting after the replacement keeps the list in comparator order once updatedAt has
        // changed; only then are the session and its messages written to the store.
        chatSessions.sortWith(chatSessionSortComparator())
        chatSessionStore.upsertSession(updated)
        chatSessionStore.saveMessages(sessionId, visibleMessages)
    }

    /**
     * The first non-blank user message loses everything up to its first ": " (the whole text is
     * kept when there is none), and its whitespace is collapsed. For example, "A: hello   world
     * there friends" gives "hello world there friends" (25 characters), which is cut to its first
     * 18 characters plus "...", giving "hello world there ...".
     */
    private fun chatSessionTitle(session: ChatSession): String {
        val currentTitle = session.title.trim()
        val firstUserText = messages.firstOrNull { it.role == "user" && it.text.isNotBlank() }?.text?.let {
            val clean = it.substringAfter(": ", it).replace(Regex("\\s+"), " ").trim()
            if (clean.length > 18) clean.take(18) + "..." else clean
        }
        // A title that is blank or matches one of the default titles is replaced by the first user
        // text when there is one. Any other non-blank title is kept as it is.
        return when {
            firstUserText != null && (
                currentTitle == defaultChatSessionTitleSafe() ||
                    currentTitle == "New Chat" ||
                    currentTitle == "新会话"
                ) -> firstUserText
            currentTitle.isNotBlank() -> currentTitle
            else -> firstUserText ?: defaultChatSessionTitleSafe()
        }
    }

    private fun chatSessionPreview(): String {
        // System messages are skipped. With no other message the preview is noChatMessagesText();
        // stickers show stickerPreviewText(), and other text is whitespace-collapsed and cut at 40
        // characters plus "...".
        val last = messages.lastOrNull { it.role != "system" } ?: return noChatMessagesText()
        val text = if (last.role == "sticker") {
            stickerPreviewText()
        } else {
            last.text.replace(Regex("\\s+"), " ").trim()
        }
        return if (text.length > 40) text.take(40) + "..." else text
    }

    private fun hasSignedInAccount(): Boolean = qrLoginAccountReadiness().ready

    /**
     * Creates the id once and reuses it from prefs afterwards; a stored blank value is replaced.
     * The format is "android_" followed by the UUID's 32 hex digits.
     */
    private fun stableAndroidDeviceId(): String {
        val existing = prefs.getString("android_device_id", null)
        if (!existing.isNullOrBlank()) return existing
        val next = "android_" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("android_device_id", next).apply()
        return next
    }

    /**
     * MANUFACTURER "Google" and MODEL "Pixel 8" give "Google Pixel 8". A blank part is dropped,
     * and if both are blank the result is "Banivia Android".
     */
    private fun androidDeviceName(): String {
        val brand = Build.MANUFACTURER?.takeIf { it.isNotBlank() }.orEmpty()
        val model = Build.MODEL?.takeIf { it.isNotBlank() }.orEmpty()
        return listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Banivia Android" }
    }

    /**
     * Trailing slashes are trimmed so that the same runtime URL, written with or without them,
     * gives an equal owner.
     */
    private fun qrScanOwner(): QrScanOwner = QrScanOwner(
        baseUrl = runtimeBaseUrl.trimEnd('/'),
        accountUserId = accountUserId,
        accountScope = accountMemoryScope,
        accountSessionId = accountSessionId,
        authEpoch = qrAuthEpoch,
    )

    private fun qrScanAllowed(): Boolean = qrLoginAccountReadiness().ready

    private fun publishQrScanState() {
        qrScanUi = qrScanFlow.snapshot()
    }

    /**
     * With a phase given, the published qrScanUi phase must also match. Callbacks use this to drop
     * results that arrive after the scan has moved on.
     */
    internal fun isQrScanCurrent(attempt: QrScanAttempt?, phase: QrScanPhase? = null): Boolean {
        return qrScanFlow.current(attempt, qrScanOwner(), qrScanAllowed()) &&
            (phase == null || qrScanUi.phase == phase)
    }

    internal fun beginQrScan(cameraGranted: Boolean): QrScanLaunch {
        val launch = qrScanFlow.begin(qrScanOwner(), qrScanAllowed(), cameraGranted)
        // A Blocked launch leaves the login fields unchanged, but the snapshot is still published.
        if (launch != QrScanLaunch.Blocked) {
            qrApprovalOutcomeUnknown = false
            qrLoginPayload = null
            qrLoginError = null
            qrLoginStatus = uiText(
                "将网页二维码放入取景框。识别后仍需你确认登录。",
                "Place the Web QR code in the frame. Approval is still required after scanning.",
            )
            // Raising the nonce gives observers a new value, which signals that a new permission
            // request should start.
            if (launch == QrScanLaunch.Permission) qrCameraPermissionRequestNonce += 1L
        }
        publishQrScanState()
        return launch
    }

    internal fun takeQrPermissionLaunch(): Boolean = qrScanFlow.takePermissionLaunch(qrScanOwner(), qrScanAllowed())

    internal fun onQrCameraPermissionResult(granted: Boolean) {
        val current = qrScanFlow.permissionResult(granted, qrScanOwner(), qrScanAllowed())
        publishQrScanState()
        // The error is set only when the flow accepted this result as current and access was
        // denied.
        if (current && !granted) {
            qrLoginError = uiText(
                "未获得相机权限。可重新授权扫码，或粘贴网页扫码内容。",
                "Camera access was not granted. Retry scanning or paste the Web scan content.",
            )
        }
    }

    private fun pauseQrScanner() {
        // Only an active scan phase cancels the payload; Permission and Closed skip it.
        if (qrScanUi.phase != QrScanPhase.Permission && qrScanUi.phase != QrScanPhase.Closed) cancelQrLoginPayload()
        qrScanFlow.pause()
        publishQrScanState()
    }

    internal fun stopQrScanner() {
        if (qrScanUi.phase != QrScanPhase.Closed) cancelQrLoginPayload() else Unit
        qrScanFlow.stop()
        publishQrScanState()
    }

    internal fun qrScannerFailed(attempt: QrScanAttempt?, message: String) {
        // Only a Camera-to-Manual move is accepted; a rejected move returns before any message
        // changes.
        if (!qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), QrScanPhase.Camera, QrScanPhase.Manual)) return
        publishQrScanState()
        qrLoginError = message
        qrLoginStatus = uiText(
            "可以重试扫码，或选择粘贴扫码内容。",
            "Retry scanning or choose to paste the scan content.",
        )
    }

    internal fun useManualQrInput(attempt: QrScanAttempt?) {
        qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), QrScanPhase.Camera, QrScanPhase.Manual)
        publishQrScanState()
    }

    internal fun resolveQrLoginPayload(rawPayload: String, attempt: QrScanAttempt?) {
        // Accepts payloads only while in Camera or Manual, and moves to Verifying before parsing
        // so that a second delivery is rejected.
        if (qrScanUi.phase !in setOf(QrScanPhase.Camera, QrScanPhase.Manual)) return
        if (!qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), qrScanUi.phase, QrScanPhase.Verifying)) return
        publishQrScanState()
        qrLoginError = null
        qrLoginPayload = null
        // A parse failure puts the scan back to Manual and shows the exception's message, or a
        // generic one when the message is null.
        val parsed = runCatching { parseQrLoginCandidate(rawPayload) }.getOrElse { error ->
            qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), QrScanPhase.Verifying, QrScanPhase.Manual)
            publishQrScanState()
            qrLoginError = error.message ?: uiText(
                "无法识别这个二维码。",
                "This QR code could not be recognized.",
            )
            return
        }
        // The URL is read before launching so that the request and any error message use the same
        // base, even if runtimeBaseUrl changes meanwhile.
        val base = runtimeBaseUrl
        resolvingQrLogin = true
        qrLoginStatus = uiText(
            "正在验证网页登录二维码。",
            "Verifying the Web login QR code.",
        )
        qrVerificationJob = viewModelScope.launch {
            try {
                val payload = runtimeClient.qrLoginStatus(base, parsed.sessionId, parsed.nonce)
                // This is checked again after the suspending call, so a result for an attempt that
                // is no longer current, or no longer Verifying, is dropped.
                if (isQrScanCurrent(attempt, QrScanPhase.Verifying)) {
                    // A mismatch throws IllegalStateException, which the Throwable branch turns
                    // into a return to Manual with an error.
                    check(payload.sessionId == parsed.sessionId) { "QR session mismatch" }
                    qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), QrScanPhase.Verifying, QrScanPhase.Confirming)
                    publishQrScanState()
                    qrLoginPayload = payload
                    qrLoginStatus = uiText(
                        "请核对网页信息，再明确确认登录。",
                        "Check the browser details, then explicitly approve login.",
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job stops the coroutine instead of being
                // reported as a QR failure.
                throw error
            } catch (error: Throwable) {
                if (isQrScanCurrent(attempt, QrScanPhase.Verifying)) {
                    qrScanFlow.transition(attempt, qrScanOwner(), qrScanAllowed(), QrScanPhase.Verifying, QrScanPhase.Manual)
                    publishQrScanState()
                    qrLoginError = qrLoginStatusMessageFor(error, parsed, base)
                }
            } finally {
                // The busy flag is cleared only while the attempt is still current.
                if (isQrScanCurrent(attempt)) resolvingQrLogin = false
            }
        }
    }

}
