/*
 * Holds the chat session list and the active session's messages as Compose snapshot lists, and
 * applies UI edits to sessions, reminders and goals. Session edits change the in-memory list,
 * re-sort it with chatSessionSortComparator, then write the changed session through
 * ChatSessionStore. Goal edits and deletes are optimistic: the goals list changes at once, the
 * backend call runs in viewModelScope, and the earlier list comes back if the call returns false
 * or null or throws. New chat messages go into the live list for the active session, or straight
 * into the store for any other session.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Private preferences file; this code keeps the hidden reminder key set here under
     * "hidden_reminder_keys".
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("avatar_code", Context.MODE_PRIVATE)
    private val runtimeClient = RuntimeClient()
    private val appContext: Context = application.applicationContext
    private val chatSessionStore = ChatSessionStore(appContext)

    /**
     * Re-sorted after every change, so callers look entries up by id with indexOfFirst rather than
     * trusting a remembered position.
     */
    private val chatSessions: SnapshotStateList<ChatSession> = mutableStateListOf()
    /**
     * Holds only the active session's messages; each append is mirrored to storage through
     * persistActiveChatSession.
     */
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    /** 重命名指定会话 */
    fun renameChatSession(sessionId: String, title: String) {
        // Collapses every whitespace run to one space, so "  Weekly   plan " becomes "Weekly
        // plan"; a blank result or an unknown id leaves everything unchanged.
        val normalized = title.trim().replace(Regex("\\s+"), " ")
        if (normalized.isBlank()) return
        val index = chatSessions.indexOfFirst { it.id == sessionId }
        if (index < 0) return
        // The title is cut to 32 characters only after whitespace is collapsed.
        val updated = chatSessions[index].copy(title = normalized.take(32))
        chatSessions[index] = updated
        // A changed title can move the session under the comparator, so the list is re-sorted
        // before the store is updated.
        chatSessions.sortWith(chatSessionSortComparator())
        chatSessionStore.upsertSession(updated)
        chatSessionStatus = chatSessionRenamedText()
    }

    /** 置顶或取消置顶指定会话 */
    fun toggleChatSessionPinned(sessionId: String) {
        val index = chatSessions.indexOfFirst { it.id == sessionId }
        if (index < 0) return
        // Flips the flag, and the status text is chosen from the new value, not the old one.
        val updated = chatSessions[index].copy(pinned = !chatSessions[index].pinned)
        chatSessions[index] = updated
        chatSessions.sortWith(chatSessionSortComparator())
        chatSessionStore.upsertSession(updated)
        chatSessionStatus = chatSessionPinnedText(updated.pinned)
    }

    /** 隐藏提醒并取消其通知 */
    fun hideReminder(reminder: ReminderItem) {
        val reminderKey = localKey(reminder)
        // Adding to a set makes hiding the same reminder twice harmless, and the whole set is
        // written back so the hidden state survives a restart.
        hiddenReminderKeys = hiddenReminderKeys + reminderKey
        prefs.edit().putStringSet("hidden_reminder_keys", hiddenReminderKeys).apply()
        // Drops every reminder sharing the key, not only the instance that was passed in.
        reminders = reminders.filter { localKey(it) != reminderKey }
        cancelReminderNotification(appContext, reminder)
    }

    /** 删除目标，同步后端并刷新总览 */
    fun deleteGoal(goal: GoalItem) {
        if (isGuestMode) {
            overviewError = uiText("登录后可删除目标。", "Sign in to delete goals.")
            return
        }
        // A null or blank id means the goal exists only locally, so it is removed by localKey with
        // no backend call and no rollback.
        val candidateId = goal.id?.takeIf { it.isNotBlank() }
        if (candidateId == null) {
            goals = goals.filter { localKey(it) != localKey(goal) }
            // Clamped against the remaining active goals so the selection cannot point past the
            // end after removal.
            selectedGoalIndex = clampedGoalIndex(selectedGoalIndex, activeGoals(goals))
            return
        }
        // Kept for rollback if the backend returns false or the call throws.
        val original = goals
        goals = goals.filter { it.id != candidateId }
        selectedGoalIndex = clampedGoalIndex(selectedGoalIndex, activeGoals(goals))
        overviewError = uiText("正在删除目标。", "Deleting goal.")
        // The account is read before launching, so the request uses the identity current at the
        // time of the call.
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.deleteGoal(runtimeBaseUrl, identity, goal)
            }.onSuccess { deleted ->
                if (deleted) {
                    overviewError = uiText("目标已删除。", "Goal deleted.")
                    refreshOverview()
                } else {
                    goals = original
                    overviewError = uiText("目标暂时没有删除成功。", "Goal could not be deleted.")
                }
            }.onFailure { error ->
                goals = original
                // A thrown error's own message takes priority over the generic failure text.
                overviewError = error.message ?: uiText("目标暂时没有删除成功。", "Goal could not be deleted.")
            }
        }
    }

    /** 编辑目标标题或下一步，optimistic 更新并同步后端 */
    fun updateGoal(goal: GoalItem, title: String, nextStep: String?) {
        val normalizedTitle = title.trim()
        // The blank-title check runs before the guest check, so a guest submitting an empty title
        // sees the title prompt.
        if (normalizedTitle.isBlank()) {
            overviewError = uiText("请先填写目标标题。", "Enter a goal title first.")
            return
        }
        if (isGuestMode) {
            overviewError = uiText("登录后可修改目标。", "Sign in to edit goals.")
            return
        }
        val goalId = goal.id?.takeIf { it.isNotBlank() }
        if (goalId == null) {
            // Local-only goals are edited in place by localKey; a null nextStep is stored as an
            // empty string.
            goals = goals.map { item ->
                if (localKey(item) == localKey(goal)) {
                    item.copy(
                        title = normalizedTitle,
                        nextStep = nextStep?.trim().orEmpty()
                    )
                } else {
                    item
                }
            }
            return
        }
        // Built from the passed goal, not the list entry, so its other fields come from the
        // caller's copy.
        val edited = goal.copy(
            title = normalizedTitle,
            nextStep = nextStep?.trim().orEmpty()
        )
        val original = goals
        goals = goals.map { item ->
            if (item.id == goalId) edited else item
        }
        overviewError = uiText("正在更新目标。", "Updating goal.")
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.updateGoal(
                    runtimeBaseUrl,
                    identity,
                    goal,
                    normalizedTitle,
                    nextStep?.trim()
                )
            }.onSuccess { saved ->
                if (saved != null) {
                    // The server-returned goal replaces the optimistic one by id, so fields set by
                    // the backend show up.
                    goals = goals.map { item ->
                        if (item.id == goalId) saved else item
                    }
                    overviewError = uiText("目标已更新。", "Goal updated.")
                    refreshOverview()
                } else {
                    goals = original
                    overviewError = uiText("目标暂时没有更新成功。", "Goal could not be updated.")
                }
            }.onFailure { error ->
                goals = original
                overviewError = error.message ?: uiText("目标暂时没有更新成功。", "Goal could not be updated.")
            }
        }
    }

    private fun appendChatMessage(
        role: String,
        text: String,
        runtimeRequestId: String? = null
    ) {
        messages.add(ChatMessage(role, text, runtimeRequestId = runtimeRequestId))
        persistActiveChatSession()
    }

    /**
     * 向指定 [sessionId] 会话追加消息并持久化，更新会话列表摘要。
     */
    private fun appendChatMessageToSession(
        sessionId: String,
        role: String,
        text: String,
        weatherCard: WeatherForecastCard? = null,
        slotRefs: TurnSlotRefs? = null,
        navigationActions: List<NavigationDestination> = emptyList(),
        conversationInteraction: ConversationInteractionEnvelope? = null,
        runtimeRequestId: String? = null,
        runtimeBubbleIndex: Int = 0,
        messageId: String? = null
    ) {
        val newMessage = ChatMessage(
            role = role,
            text = text,
            id = messageId ?: UUID.randomUUID().toString(),
            weatherCard = weatherCard,
            slotRefs = slotRefs,
            navigationActions = navigationActions,
            conversationInteraction = conversationInteraction,
            runtimeRequestId = runtimeRequestId,
            runtimeBubbleIndex = runtimeBubbleIndex
        )
        // The active session goes through the live list; any other session is edited directly in
        // storage.
        if (sessionId == activeChatSessionId) {
            messages.add(newMessage)
            persistActiveChatSession()
        } else {
            // 非激活会话：追加到 store，同时更新会话列表
            val existing = chatSessionStore.loadMessages(sessionId).toMutableList()
            existing.add(newMessage)
            chatSessionStore.saveMessages(sessionId, existing)
            val sessionIndex = chatSessions.indexOfFirst { it.id == sessionId }
            // If the session is not in the list, the message is still saved but no summary is
            // updated.
            if (sessionIndex >= 0) {
                val session = chatSessions[sessionIndex]
                val updatedAt = existing.maxOfOrNull { it.createdAt } ?: System.currentTimeMillis()
                // System messages are stored but not counted, so a session of one user and one
                // system message shows a count of 1.
                val visibleCount = existing.count { it.role != "system" }
                // The preview collapses whitespace and keeps 96 characters; a blank message keeps
                // the previous preview.
                val preview = text.replace(Regex("\\s+"), " ").trim().take(96)
                    .ifBlank { session.lastMessagePreview }
                val updated = session.copy(
                    updatedAt = updatedAt,
                    messageCount = visibleCount,
                    lastMessagePreview = preview
                )
                chatSessions[sessionIndex] = updated
                chatSessions.sortWith(chatSessionSortComparator())
                chatSessionStore.upsertSession(updated)
            }
        }
    }

}
