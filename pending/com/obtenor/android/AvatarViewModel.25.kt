/*
 * Sends a user's chat text to the runtime service and commits the reply into the right chat
 * session. Before sending it checks privacy, protection, guest and location rules, then appends
 * the user bubble and starts a coroutine on sendScope. That coroutine reads device context, calls
 * RuntimeClient with status and preview callbacks, and splits the response into assistant bubbles.
 * Each write back to state first checks that the privacy, protection, account, generation and base
 * URL state captured at send time is still current; otherwise the result is dropped.
 */
package com.obtenor.android

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Captured when a message is sent and compared on every commit; if it has changed, the pending
     * reply is discarded.
     */
    private var accountDataGeneration = 0L
    private var protectionGeneration = 0L
    private val chatWelcomeState = ChatWelcomeState(application)
    private val runtimeClient = RuntimeClient()
    private val chatSessionStore = ChatSessionStore(application)
    /**
     * SupervisorJob keeps one failed send from cancelling the other coroutines in this scope, and
     * Main.immediate runs the state writes on the main thread, with no redispatch when already
     * there.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The active session's bubbles; reply handling edits this list directly when the target
     * session is still the active one.
     */
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    private fun sendRuntimeMessage(text: String, prefix: String?, addUserBubble: Boolean) {
        // A reply may only be committed while the privacy, protection, account and runtime state
        // that the request was sent under is still current.
        fun canCommitResponse(
            requestProtectionGeneration: Long,
            requestAccountGeneration: Long,
            requestAccount: AccountIdentity,
            requestBaseUrl: String
        ): Boolean =
            !privacyLocked && !isMinorProtectionActive &&
                requestProtectionGeneration == protectionGeneration &&
                requestAccountGeneration == accountDataGeneration &&
                requestAccount == currentAccount() &&
                requestBaseUrl == runtimeBaseUrl

        // Nothing is sent at all while privacy lock or minor protection is on.
        if (privacyLocked || isMinorProtectionActive) return
        // When navigation is enabled and the text is a navigation candidate, both the guest check
        // and the generation check are skipped.
        if (!(runtimeAccessPolicy.navigationEnabled && isNavigationTransportCandidate(text)) &&
            !ensureGuestCanSend()
        ) return
        if (!(runtimeAccessPolicy.navigationEnabled && isNavigationTransportCandidate(text)) &&
            !ensureGenerationAllowed()
        ) return
        // Location-dependent text without an explicit place or permission is handed to the
        // permission request together with its prefix, and is not sent now.
        if (requiresLocationContext(text) && !containsExplicitLocation(text) && !hasLocationPermission()) {
            requestLocationPermissionForMessage(text, prefix)
            return
        }
        val targetSessionId = activeChatSessionId ?: return
        // Latest assistant interaction snapshot, or null if there is none or it is read-only; it
        // is passed as the client's last argument.
        val displayedInteraction = messages
            .lastOrNull { it.role == "assistant" }
            ?.conversationInteraction
            ?.snapshot
            ?.takeUnless { it.readOnly() }
        // These four values are what canCommitResponse later compares against the live state.
        val requestProtectionGeneration = protectionGeneration
        val requestAccount = currentAccount()
        val requestAccountGeneration = accountDataGeneration
        val requestBaseUrl = runtimeBaseUrl
        pendingInput = ""
        chatError = null
        pendingConfirmation = null
        // Ties the user bubble, the assistant bubbles and the later history-id patch to this one
        // request.
        val clientRequestId = UUID.randomUUID().toString()
        // A voice prefix becomes "prefix: text" in the bubble, and the scroll nonce bump asks the
        // chat UI to scroll.
        if (addUserBubble) {
            appendChatMessage("user", prefix?.let { "$it: $text" } ?: text, clientRequestId)
            chatScrollRequestNonce += 1L
        }
        val turnHistory = runtimeTurnHistoryForMessage()
        sending = true
        runtimeStatusText = null
        runtimeStreamPreview = null
        sendScope.launch {
            // The device context read can suspend, so the state is checked again before
            // deviceContext is written.
            val context = readDeviceContextForMessage(text)
            if (!canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl)) {
                return@launch
            }
            deviceContext = context
            val outboundMessage = resolveOutboundMessage(text, context)
            val conversationSessionId = runtimeConversationSessionId(requestAccount, targetSessionId)
            // runCatching turns any thrown error, cancellation included, into the onFailure
            // branch.
            runCatching {
                runtimeClient.respondWithStreamFallback(
                    requestBaseUrl,
                    outboundMessage,
                    context,
                    requestAccount,
                    conversationSessionId,
                    accountMode,
                    if (isGuestMode) guestState() else null,
                    stableAndroidDeviceId(),
                    turnHistory,
                    clientRequestId,
                    { status: String ->
                        sendScope.launch {
                            // Each callback starts a new coroutine on sendScope and writes only if
                            // the request's state is still current, so a stale status never
                            // reaches the UI.
                            if (canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl)) {
                                runtimeStatusText = localizedRuntimeStatus(status)
                            }
                        }
                        // Explicit Unit makes the lambda return Unit instead of the Job from
                        // launch.
                        Unit
                    },
                    { preview: String ->
                        sendScope.launch {
                            if (canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl)) {
                                runtimeStreamPreview = preview
                            }
                        }
                        Unit
                    },
                    displayedInteraction
                )
            }.onSuccess { response ->
                if (!canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl)) {
                    return@launch
                }
                // Welcome progress counts only real, non-empty, non-navigation replies for
                // signed-in accounts.
                if (!isGuestMode && response.text.isNotBlank() && response.taskId != "app_navigation") {
                    chatWelcomeState.completedTurn(requestBaseUrl, requestAccount.userId)
                }
                // Task id and confirmation apply only if the user is still viewing the target
                // session; the bubbles below are stored either way.
                if (targetSessionId == activeChatSessionId) {
                    lastTaskId = response.taskId
                    pendingConfirmation = response.confirmation
                }
                // Segments whose kind is blank or "primary" become bubbles; other kinds are
                // ignored.
                val primarySegments = response.responseSegments.filter { segment ->
                    segment.kind.isNullOrBlank() || segment.kind == "primary"
                }
                // History ids are only usable when there is one per segment plus one for the user turn.
                val historyMessageIds = response.historyMessageIds
                    .takeIf { it.size == maxOf(1, response.responseSegments.size) + 1 }
                    .orEmpty()
                // For example, with two segments the server must send three ids: the first is
                // patched onto the user bubble, and the rest belong to segments by historyIndex +
                // 1.
                if (addUserBubble && historyMessageIds.isNotEmpty()) {
                    val isActiveSession = targetSessionId == activeChatSessionId
                    // An inactive session is loaded from the store, patched and saved back; the
                    // active one is edited in place.
                    val sessionMessages: MutableList<ChatMessage> = if (isActiveSession) {
                        messages
                    } else {
                        chatSessionStore.loadMessages(targetSessionId).toMutableList()
                    }
                    val userIndex = sessionMessages.indexOfFirst {
                        it.role == "user" && it.runtimeRequestId == clientRequestId
                    }
                    if (userIndex >= 0) {
                        sessionMessages[userIndex] = sessionMessages[userIndex].copy(
                            historyMessageId = historyMessageIds.first()
                        )
                        if (!isActiveSession) {
                            chatSessionStore.saveMessages(targetSessionId, sessionMessages)
                        }
                    }
                }
                // Several primary segments each become a bubble: the weather card goes only on
                // weather_forecast segments, slot refs on the first, and actions and interaction
                // on the last. Segments with historyIndex 0, 1 and 2 take ids 1, 2 and 3.
                if (primarySegments.size > 1) {
                    primarySegments.forEachIndexed { index, segment ->
                        appendChatMessageToSession(
                            targetSessionId,
                            "assistant",
                            segment.text,
                            if (segment.intent == "weather_forecast") response.weatherCard else null,
                            if (index == 0) response.slotRefs else null,
                            if (index == primarySegments.lastIndex) response.navigationActions else emptyList(),
                            if (index == primarySegments.lastIndex) response.conversationInteraction else null,
                            clientRequestId,
                            segment.historyIndex,
                            historyMessageIds.getOrNull(segment.historyIndex + 1)
                        )
                    }
                } else {
                    // Zero or one primary segment gives a single bubble with the full response
                    // text; with no segment, historyIndex 0 takes id 1.
                    val historyIndex = primarySegments.firstOrNull()?.historyIndex ?: 0
                    appendChatMessageToSession(
                        targetSessionId,
                        "assistant",
                        response.text,
                        response.weatherCard,
                        response.slotRefs,
                        response.navigationActions,
                        response.conversationInteraction,
                        clientRequestId,
                        historyIndex,
                        historyMessageIds.getOrNull(historyIndex + 1)
                    )
                }
                // Navigation replies do not use up the guest reply quota.
                if (response.taskId != "app_navigation") {
                    decrementGuestReplyQuota()
                }
                if (response.conversationInteraction != null) {
                    conversationInteractions.refresh()
                }
                // Matches only when the prefix equals the voice label that uiText gives for the
                // current language.
                if (prefix == uiText("\u8bed\u97f3", "Voice")) {
                    voiceStatus = uiText("Voice message sent and answered.", "Voice message sent and answered.")
                }
                // A pending confirmation postpones the overview and companion refresh, and so does
                // a switch to another session.
                if (response.confirmation == null && targetSessionId == activeChatSessionId) {
                    markGoalTabActivityFromTask(response.taskId)
                    refreshOverview()
                    if (!isGuestMode) {
                        refreshCompanionState()
                    }
                }
            }.onFailure { error ->
                if (!canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl) ||
                    error is CancellationException
                ) {
                    // A cancelled request, or one whose state has moved on, leaves no error
                    // message.
                    return@launch
                }
                if (targetSessionId == activeChatSessionId) {
                    chatError = chatSendErrorMessage(error)
                }
            }
            // Both branches end here unless they returned early; the reset of sending, status and
            // preview runs only while the request's state is still current, and otherwise they are
            // left as they are.
            if (!canCommitResponse(requestProtectionGeneration, requestAccountGeneration, requestAccount, requestBaseUrl)) {
                return@launch
            }
            runtimeStatusText = null
            runtimeStreamPreview = null
            sending = false
        }
    }

    /**
     * Known status keys map to a localized text pair; any other status is shown as received.
     */
    private fun localizedRuntimeStatus(status: String): String = when (status) {
        "accepted" -> uiText("\u5df2\u6536\u5230\uff0c\u6b63\u5728\u5904\u7406\u3002", "Received, working on it.")
        "completed" -> uiText("\u6b63\u5728\u6574\u7406\u56de\u7b54\u3002", "Finishing the answer.")
        "failed" -> uiText("\u5904\u7406\u5931\u8d25\u4e86\uff0c\u6b63\u5728\u91cd\u8bd5\u3002", "Something failed, retrying.")
        "blocked" -> uiText(
            "\u8fd9\u6bb5\u5185\u5bb9\u88ab\u5b89\u5168\u7b56\u7565\u62e6\u622a\u4e86\u3002",
            "This content was blocked by the safety policy."
        )
        "safety_checking", "input_safety_check" -> uiText(
            "\u6b63\u5728\u68c0\u67e5\u5185\u5bb9\u5b89\u5168\u3002",
            "Checking content safety."
        )
        else -> status
    }

    /**
     * While minor protection is active the voice status is left unchanged.
     */
    fun onVoiceUnavailable(reason: String) {
        if (isMinorProtectionActive) return
        voiceStatus = reason
    }

    fun selectMode(mode: String) {
        modeHint = mode
        // Reminder and Goal, each under its two keys, prefill the input with a starter phrase; any
        // other mode keeps the current input.
        pendingInput = when (mode) {
            "Reminder", "\u63d0\u9192" -> uiText("10 \u5206\u949f\u540e\u63d0\u9192\u6211\uff1a", "Remind me in 10 minutes:")
            "\u76ee\u6807", "Goal" -> uiText("\u4eca\u5929\u6211\u60f3\u63a8\u8fdb\uff1a", "Today I want to move forward:")
            else -> pendingInput
        }
    }
}
