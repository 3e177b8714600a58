/*
 * Holds the Compose-observable UI state for chat, goals, reminders, memory review and import,
 * interest cards and proactive-reminder settings inside an AndroidViewModel. The goal-tab badge
 * counters are read from the "avatar_prefs" SharedPreferences when the view model is built and
 * written back after every change, so they survive a process restart. Task ids and tool names seen
 * during chat raise the reminder or goal badge, and the two viewed methods reset them. Goal
 * navigation moves a wrapping index over the list returned by activeGoals. Minor protection is
 * reported active when either a local flag or MinorProtectionStore says so, and that store is
 * given the same preferences file.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both the badge counters and MinorProtectionStore read and write this one file, and
     * MODE_PRIVATE keeps it to this app.
     */
    private val prefs = application.getSharedPreferences("avatar_prefs", Context.MODE_PRIVATE)
    private val minorProtectionStore = MinorProtectionStore(application, prefs)

    var reminderVerification by mutableStateOf(ReminderNotificationVerification())

    var proactivePausedLocal by mutableStateOf(false)

    var backgroundSyncEnabled by mutableStateOf(false)

    var proactivePreferences by mutableStateOf<ProactivePreferences?>(null)

    var proactivePreferencesStatus by mutableStateOf("Sign in and connect to load proactive reminder settings.")

    var isSavingProactivePreferences by mutableStateOf(false)

    var relationshipMemoryBadge by mutableStateOf(RelationshipMemoryBadge())

    var isSavingRelationshipMemorySettings by mutableStateOf(false)

    var relationshipMemoryStatus by mutableStateOf("")
    var modeHint by mutableStateOf("")
    var lastTaskId by mutableStateOf<String?>(null)
    var pendingConfirmation by mutableStateOf<PendingConfirmation?>(null)
    var isConfirming by mutableStateOf(false)
    var isSubmittingFeedback by mutableStateOf(false)
    var feedbackStatus by mutableStateOf("")
    var systemMessages by mutableStateOf<List<SystemMessageItem>>(emptyList())
    var systemMessagesStatus by mutableStateOf<String?>(null)
    var isRefreshingSystemMessages by mutableStateOf(false)
    var isRefreshingOverview by mutableStateOf(false)
    var overviewError by mutableStateOf<String?>(null)

    var reminders by mutableStateOf<List<ReminderItem>>(emptyList())

    var hiddenReminderKeys by mutableStateOf<Set<String>>(emptySet())

    var goals by mutableStateOf<List<GoalItem>>(emptyList())
    var selectedGoalIndex by mutableStateOf(0)
    /**
     * Read once at construction, and a negative stored value becomes 0. The setter is private, so
     * only the increment and viewed methods change it, and each of them persists straight after.
     */
    var unseenGoalBadgeCount by mutableStateOf(
        prefs.getInt("goal_tab_unseen_goal_count", 0).coerceAtLeast(0)
    )
        private set
    var unseenReminderBadgeCount by mutableStateOf(
        prefs.getInt("goal_tab_unseen_reminder_count", 0).coerceAtLeast(0)
    )
        private set

    /**
     * Each counter is capped at 99, so this sum ranges from 0 to 198.
     */
    val goalTabBadgeCount: Int
        get() = (unseenGoalBadgeCount + unseenReminderBadgeCount).coerceAtLeast(0)

    /**
     * Both keys go into one editor, so they are committed together, and apply() writes to disk in
     * the background.
     */
    private fun persistGoalTabBadgeCounts() {
        prefs.edit()
            .putInt("goal_tab_unseen_goal_count", unseenGoalBadgeCount.coerceAtLeast(0))
            .putInt("goal_tab_unseen_reminder_count", unseenReminderBadgeCount.coerceAtLeast(0))
            .apply()
    }

    private fun incrementUnseenGoalBadge() {
        // The count stops at 99: from 99, adding 1 gives 100, which is clamped back to 99.
        unseenGoalBadgeCount = (unseenGoalBadgeCount + 1).coerceAtMost(99)
        persistGoalTabBadgeCounts()
    }

    private fun incrementUnseenReminderBadge() {
        unseenReminderBadgeCount = (unseenReminderBadgeCount + 1).coerceAtMost(99)
        persistGoalTabBadgeCounts()
    }

    // Goal tab badges only count activity that arrives while the user is on the chat tab.
    private fun markGoalTabActivityFromTask(taskId: String?) {
        if (isGuestMode) return
        if (selectedTab != AppTab.chat) return
        // A null id becomes "", and " Reminder " becomes "reminder". Reminders need an exact
        // match, while goals match on a substring, so "goal_reminder" raises the goal badge and
        // not the reminder badge. An empty id matches neither case.
        val normalized = taskId?.trim()?.lowercase().orEmpty()
        when {
            normalized == "reminder" -> incrementUnseenReminderBadge()
            normalized.contains("goal") || normalized.contains("target") -> incrementUnseenGoalBadge()
        }
    }

    private fun markGoalTabActivityFromTool(toolName: String?) {
        if (isGuestMode) return
        if (selectedTab != AppTab.chat) return
        val normalized = toolName?.trim()?.lowercase().orEmpty()
        // Unlike task ids, tool names must match exactly after trimming and lowercasing, and any
        // other name leaves both badges unchanged.
        when (normalized) {
            "reminder" -> incrementUnseenReminderBadge()
            "target", "goal", "goal_progression" -> incrementUnseenGoalBadge()
        }
    }

    fun markGoalItemsViewed() {
        // Returning early when the count is already zero avoids a needless write to the
        // preferences.
        if (unseenGoalBadgeCount == 0) return
        unseenGoalBadgeCount = 0
        persistGoalTabBadgeCounts()
    }

    fun markReminderItemsViewed() {
        if (unseenReminderBadgeCount == 0) return
        unseenReminderBadgeCount = 0
        persistGoalTabBadgeCounts()
    }

    fun selectPreviousGoal() {
        // The index wraps over the active goals only, not the full goal list, and with zero or one
        // active goal it is reset to 0.
        val goals = activeGoals(this.goals)
        val count = goals.size
        if (count <= 1) {
            selectedGoalIndex = 0
            return
        }
        // Adding count before the modulo keeps the result non-negative: at index 0 of 3 goals, (0
        // - 1 + 3) % 3 = 2, so the selection wraps to the last goal.
        selectedGoalIndex = (selectedGoalIndex - 1 + count) % count
    }

    fun selectNextGoal() {
        val goals = activeGoals(this.goals)
        val count = goals.size
        if (count <= 1) {
            selectedGoalIndex = 0
            return
        }
        // At index 2 of 3 goals, (2 + 1) % 3 = 0, so the selection wraps to the first goal.
        selectedGoalIndex = (selectedGoalIndex + 1) % count
    }

    var memoryOverview by mutableStateOf<MemoryOverview?>(null)

    var memoryReviews by mutableStateOf<List<MemoryReviewCandidate>>(emptyList())

    var stableMemoryFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())

    var hiddenMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())

    var busyMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())

    var busyStableMemoryFactIds by mutableStateOf<Set<String>>(emptySet())

    var interestCards by mutableStateOf<List<InterestCardUi>>(emptyList())
    var interestBookmarks by mutableStateOf<List<InterestCardUi>>(emptyList())
    var interestCardsStatus by mutableStateOf("")
    var interestBookmarksStatus by mutableStateOf("")
    var interestCardsQuota by mutableStateOf<InterestCardQuotaUi?>(null)
    var interestCardsRecordId by mutableStateOf<String?>(null)
    var interestCardRetentionDays by mutableStateOf(30)
    var interestSubscriptionSummary by mutableStateOf(InterestSubscriptionSummary())
    var isLoadingInterestCards by mutableStateOf(false)
    var isLoadingInterestBookmarks by mutableStateOf(false)
    var busyInterestCardIds by mutableStateOf<Set<String>>(emptySet())
    var expandingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
    var savingInterestCardIds by mutableStateOf<Set<String>>(emptySet())

    var memorySourceName by mutableStateOf("Google history import")

    var memoryImportText by mutableStateOf("")

    var memoryImportStatus by mutableStateOf("")

    var isImportingMemory by mutableStateOf(false)
    var isApplyingMemory by mutableStateOf(false)

    /**
     * A snapshot state list lets Compose observe items added or removed in place, without the
     * whole property being reassigned.
     */
    val chatSessions = mutableStateListOf<ChatSession>()
    var activeChatSessionId by mutableStateOf<String?>(null)
    var chatSessionStatus by mutableStateOf<String?>(null)
    var chatScrollRequestNonce by mutableStateOf(0L)
    val messages = mutableStateListOf<ChatMessage>()

    fun hasAcceptedRequiredLegal(): Boolean {
        return legalRequiredAccepted
    }

    fun isMinorProtectionActive(): Boolean {
        // Returns true if either the in-memory flag or the persisted store flag is set.
        return minorProtectionEnabled || minorProtectionStore.enabled
    }

    fun isSystemMinorProtectionActive(): Boolean {
        // Only the Active state counts, and every other value of systemMinorProtectionState gives
        // false.
        return systemMinorProtectionState == SystemMinorProtectionState.Active
    }

}
