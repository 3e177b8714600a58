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
    private val chatSessions = mutableStateListOf<ChatSession>()
    private val messages = mutableStateListOf<ChatMessage>()
    /**
     * Goes into every QrScanOwner built here, so a different value gives a different owner for
     * qrScanFlow to compare against.
     */
    /**
     * Does nothing when there is no active id or the id is not in chatSessions. Only messages that
     * pass persistableChatMessages are counted or saved.
     */
            preview = chatSessionPreview(),
    /**
     * The first non-blank user message loses everything up to its first ": " (the whole text is
     * kept when there is none), and its whitespace is collapsed. For example, "A: hello   world
     * there friends" gives "hello world there friends" (25 characters), which is cut to its first
     * 18 characters plus "...", giving "hello world there ...".
     */
    /**
     * Creates the id once and reuses it from prefs afterwards; a stored blank value is replaced.
     * The format is "android_" followed by the UUID's 32 hex digits.
     */
    /**
     * MANUFACTURER "Google" and MODEL "Pixel 8" give "Google Pixel 8". A blank part is dropped,
     * and if both are blank the result is "Banivia Android".
     */
    /**
     * Trailing slashes are trimmed so that the same runtime URL, written with or without them,
     * gives an equal owner.
     */
    /**
     * With a phase given, the published qrScanUi phase must also match. Callbacks use this to drop
     * results that arrive after the scan has moved on.
     */
        resolvingQrLogin = true
                if (isQrScanCurrent(attempt)) resolvingQrLogin = false
}
