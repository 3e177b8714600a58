/*
 * Keeps the chat screen's state in Compose snapshot lists: `messages` for the active session and
 * `chatSessions` for the session list, both backed by `ChatSessionStore`. Create, switch and
 * delete each save the active session, change `activeChatSessionId`, then reload `messages` from
 * the store. Restoring from the runtime fetches remote sessions in a coroutine and writes each one
 * to the store. It replaces the visible list only when the owner's local list is still nearly
 * empty. A captured generation and identity checks drop results that arrive after the account or
 * runtime has changed.
 */
package com.obtenor.android

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient = RuntimeClient()
    private val chatSessionStore = ChatSessionStore(application)

    val messages = mutableStateListOf<ChatMessage>()

    val chatSessions = mutableStateListOf<ChatSession>()

    /**
     * A restore captures this value when it starts and discards its results once the value
     * differs.
     */
    private var accountDataGeneration: Long = 0
    /**
     * Account, generation and base URL are captured before launching, so the coroutine compares
     * against the values the restore started with rather than live ones.
     */
    private fun restoreRecentChatSessionsFromRuntimeIfNeeded(ownerKey: String) {
        if (isGuestMode()) return
        val account = currentAccount()
        val generation = accountDataGeneration
        val baseUrl = runtimeBaseUrl
        // Results are only applied while the account, owner and runtime are still the ones the restore started with.
        fun canApply(): Boolean {
            // A privacy lock or active minor protection also blocks applying, so no store writes
            // or list changes happen while either holds.
            return generation == accountDataGeneration &&
                    ownerKey == chatOwnerKey() &&
                    account == currentAccount() &&
                    baseUrl == runtimeBaseUrl &&
                    !privacyLocked &&
                    !isMinorProtectionActive()
        }
        viewModelScope.launch {
            // Any exception from the runtime client becomes an empty list, which ends the restore
            // at the emptiness check without touching the UI.
            val restored = runCatching {
                runtimeClient.conversationSessions(baseUrl, account, limit = 20).mapNotNull { session ->
                    if (!canApply()) return@launch
                    val remoteMessages = runtimeClient.conversationMessages(baseUrl, account, session.id, limit = 300)
                    if (!canApply()) return@launch
                    val localMessages = emptyList<ChatMessage>()
                    val merged = mergeChatMessages(localMessages, remoteMessages).messages
                        .filter { it.role == "user" || it.role == "assistant" || it.role == "sticker" }
                    val cleanedMessages = merged.withoutLegacyChatWelcomeMessage()
                    // A session with no messages left is dropped by `mapNotNull` and never written
                    // to the store.
                    if (cleanedMessages.isEmpty()) {
                        null
                    } else {
                        // For the preview, whitespace runs are collapsed and trimmed, then the
                        // result is cut to 96 characters; for example, "Hi\n\n  there" becomes "Hi
                        // there".
                        ChatSession(
                            id = session.id,
                            title = session.title.ifBlank { defaultChatSessionTitleSafe() },
                            createdAt = session.createdAt,
                            updatedAt = session.updatedAt,
                            messageCount = cleanedMessages.count { it.role != "system" },
                            lastMessagePreview = cleanedMessages.lastOrNull { it.role != "system" }
                                ?.text
                                ?.replace(Regex("\\s+"), " ")
                                ?.trim()
                                ?.take(96)
                                ?: session.lastMessagePreview,
                            ownerKey = ownerKey,
                            runtimeConversationSessionId = session.id
                        ).also { restoredSession ->
                            chatSessionStore.upsertSession(restoredSession)
                            // Saving happens during mapping, so the store is updated even when the
                            // visible list is later left alone.
                            chatSessionStore.saveMessages(restoredSession.id, cleanedMessages)
                        }
                    }
                }
            }.getOrDefault(emptyList())
            if (!canApply()) return@launch
            if (restored.isEmpty()) return@launch
            val currentOwnerCount = chatSessions.count { it.ownerKey == ownerKey }
            // The list is replaced only in the fresh state: at most one session for this owner and
            // an empty conversation. With two local sessions, the restored data stays in the store
            // only. `clear()` removes every owner's sessions, not just this owner's.
            if (currentOwnerCount <= 1 && messages.isEmpty()) {
                chatSessions.clear()
                chatSessions.addAll(restored.sortedWith(chatSessionSortComparator()))
                // After sorting, the first session becomes active, and its messages are read back
                // from the store where they were just saved.
                val active = chatSessions.first()
                activeChatSessionId = active.id
                messages.clear()
                messages.addAll(
                    chatSessionStore.loadMessages(active.id).withoutLegacyChatWelcomeMessage()
                )
                setChatSessionStatus(
                    uiText(
                        "已从账号同步恢复最近会话。",
                        "Restored recent sessions from your account."
                    )
                )
            }
        }
    }
    fun createNewChatSession() {
        persistActiveChatSession()
        // A session is removable only if its count is zero and the store holds no persistable
        // messages for it. This can include the current session, so repeated creation does not
        // pile up blank sessions.
        val removableSessionIds = chatSessions
            .filter { session ->
                session.messageCount <= 0 &&
                    chatSessionStore.loadMessages(session.id).persistableChatMessages().isEmpty()
            }
            .map { it.id }
            .toSet()
        removableSessionIds.forEach(chatSessionStore::deleteSession)
        chatSessions.removeAll { it.id in removableSessionIds }
        val session = newChatSessionRecord()
        // Inserted at index 0, so the new session is at the top of the list.
        chatSessions.add(0, session)
        activeChatSessionId = session.id
        messages.clear()
        setChatSessionStatus(newChatSessionCreatedText())
    }

    fun switchChatSession(sessionId: String) {
        // Selecting the already active session does nothing.
        if (sessionId == activeChatSessionId) return
        persistActiveChatSession()
        // An unknown id returns after the current session was saved, leaving the active session
        // unchanged.
        val session = chatSessions.firstOrNull { it.id == sessionId } ?: return
        activeChatSessionId = session.id
        messages.clear()
        messages.addAll(chatSessionStore.loadMessages(session.id).withoutLegacyChatWelcomeMessage())
        persistActiveChatSession()
        setChatSessionStatus(null)
    }

    fun openGoalNextStep(goal: GoalItem) {
        val accountIdentity = currentAccount()
        val sourceSessionId = goal.sourceSessionId?.takeIf { it.isNotBlank() }
        // The goal's source id is compared with each session's runtime conversation id. With no
        // match, the prompt stays in the current session.
        val matchingSession = sourceSessionId?.let { sourceId ->
            chatSessions.firstOrNull { session ->
                runtimeConversationSessionId(accountIdentity, session.id) == sourceId
            }
        }
        if (matchingSession != null) {
            switchChatSession(matchingSession.id)
        }
        val goalPrompt = goal.originalTitle?.takeIf { it.isNotBlank() } ?: goal.title
        // The prompt is only placed into pending input; nothing is sent until the user acts.
        setPendingInput(
            uiText(
                "帮我推进这个目标：$goalPrompt。下一步我该做什么？",
                "Help me move this goal forward: $goalPrompt. What should I do next?"
            )
        )
        setSelectedTab(AppTab.chat)
    }

    fun deleteChatSession(sessionId: String) {
        val session = chatSessions.firstOrNull { it.id == sessionId } ?: return
        chatSessionStore.deleteSession(session.id)
        chatSessions.removeAll { it.id == session.id }
        // An empty list is refilled with a fresh session, so an active session always exists.
        if (chatSessions.isEmpty()) {
            val replacement = newChatSessionRecord()
            chatSessions.add(replacement)
            activeChatSessionId = replacement.id
            messages.clear()
        } else if (activeChatSessionId == session.id) {
            val nextSession = chatSessions.maxByOrNull { it.updatedAt } ?: chatSessions.first()
            activeChatSessionId = nextSession.id
            messages.clear()
            messages.addAll(chatSessionStore.loadMessages(nextSession.id).withoutLegacyChatWelcomeMessage())
            persistActiveChatSession()
        }
        setChatSessionStatus(chatSessionDeletedText())
    }

}
