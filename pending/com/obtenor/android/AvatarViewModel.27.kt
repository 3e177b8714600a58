package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Owns the account overview state and rebuilds it from the runtime service; everything launched on
 * viewModelScope is cancelled when the ViewModel is cleared.
 */
internal class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Private preferences file; in the code shown here, only the local proactive-pause flag is
     * written to it.
     */
    private val prefs = application.getSharedPreferences("avatar_mobile", Context.MODE_PRIVATE)
    /**
     * Grows by one for each refresh that reaches the network step, and each coroutine compares its
     * own copy with it at the end. For example, refresh A takes 1 and refresh B takes 2; when A
     * finishes, the counter is 2, so A's results are discarded.
     */
    private var overviewRefreshVersion = 0L

    /**
     * Application context, which lives as long as the process, so the client and the notification
     * checks never keep an Activity alive.
     */
    private val appContext = application.applicationContext
    private val runtimeClient = RuntimeClient(appContext)

    /**
     * Keys of memory drafts already handled, such as "import:<id>"; they hide stale pending
     * imports and are passed into the review merge.
     */
    private var resolvedMemoryDraftKeys = setOf<String>()


    // Loads the reminders, goals, proactive data, memory and interest cards for the current
    // account in a background coroutine, then publishes the results unless a newer refresh
    // has started or the account has changed.
    fun refreshOverview() {
        // Returns before any state changes, so refreshingOverview and the current data stay
        // exactly as they were.
        if (isMinorProtectionActive()) return
        // Guest mode clears account-scoped state and sets the login hints right away, without any
        // network call.
        if (isGuestMode) {
            resetAccountScopedUiState()
            interestCardsStatus = uiText("登录后可生成私有兴趣卡片。", "Login to generate private interest cards.")
            interestBookmarksStatus = uiText("登录后可查看收藏的兴趣卡片。", "Login to view saved interest cards.")
            overviewError = null
            refreshingOverview = false
            return
        }
        // Account and owner are captured before launching, so the coroutine can later tell whether
        // the user switched while requests were in flight.
        val account = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = owner.baseUrl
        // The version is bumped before launching, so any older coroutine still running sees a
        // mismatch when it finishes.
        overviewRefreshVersion += 1
        val requestVersion = overviewRefreshVersion
        refreshingOverview = true
        overviewError = null
        // The requests below run one after another, and each is wrapped in runCatching so a
        // failure in one does not skip the rest.
        viewModelScope.launch {
            val remindersResult = runCatching { runtimeClient.reminders(baseUrl, account) }
            val goalsResult = runCatching { runtimeClient.goals(baseUrl, account) }
            // A selected "en" maps to "en-US" and "zh" to "zh-CN"; any other value uses the device
            // default tag, for example "fr-FR".
            val selectedUiLanguage = getSelectedUiLanguage()
            val locale = when (selectedUiLanguage) {
                "en" -> "en-US"
                "zh" -> "zh-CN"
                else -> Locale.getDefault().toLanguageTag()
            }
            // Guest mode is read again inside the coroutine; a null result means the request was
            // skipped, and the error checks and handlers below ignore it.
            val proactiveEventsResult = if (isGuestMode) null else runCatching { runtimeClient.proactiveEvents(baseUrl, account, platform = "android_foreground", locale = locale) }
            val preferencesResult = if (isGuestMode) null else runCatching { runtimeClient.proactivePreferences(baseUrl, account) }
            val relationshipBadgeResult = if (isGuestMode) null else runCatching { runtimeClient.relationshipMemoryBadge(baseUrl, account) }
            val syncStatusResult = if (isGuestMode) null else runCatching {
                runtimeClient.syncStatus(baseUrl, account, stableAndroidDeviceId(), androidDeviceName())
            }
            val overviewResult = if (isGuestMode) null else runCatching { runtimeClient.memoryOverview(baseUrl, account) }
            val reviewsResult = if (isGuestMode) null else runCatching { runtimeClient.memoryReviews(baseUrl, account) }
            val stableFactsResult = if (isGuestMode) null else runCatching { runtimeClient.memoryFacts(baseUrl, account) }
            val interestSubscriptionsResult = if (isGuestMode) null else runCatching { runtimeClient.listInterestSubscriptions(baseUrl, account) }
            val interestCardsResult = if (isGuestMode) null else runCatching { runtimeClient.currentInterestCards(baseUrl, account) }
            // Results of an outdated refresh are dropped.
            if (owner != memoryReviewRequestOwner() || requestVersion != overviewRefreshVersion) {
                return@launch
            }

            // Picks the first failure, in this listed order, that isHttpUnauthorized accepts.
            val authError = listOfNotNull(
                remindersResult.exceptionOrNull(),
                goalsResult.exceptionOrNull(),
                proactiveEventsResult?.exceptionOrNull(),
                preferencesResult?.exceptionOrNull(),
                syncStatusResult?.exceptionOrNull(),
                overviewResult?.exceptionOrNull(),
                reviewsResult?.exceptionOrNull(),
                stableFactsResult?.exceptionOrNull(),
                interestSubscriptionsResult?.exceptionOrNull(),
                interestCardsResult?.exceptionOrNull(),
            ).firstOrNull { isHttpUnauthorized(it) }
            // If the expired-session handler takes over, no result is applied at all and
            // overviewError stays null; otherwise the refresh continues, and the failure's message
            // can reach overviewError.
            if (authError != null && handleExpiredAccountSession(authError)) {
                refreshingOverview = false
                return@launch
            }
            // Each result is applied only on success, so a failed request leaves that section's
            // previous value in place.
            remindersResult.onSuccess {
                // Hidden reminders are filtered out before they are both displayed and mirrored
                // locally, so they are not scheduled on the device either.
                val visibleReminders = it.filter { reminder -> localKey(reminder) !in hiddenReminderKeys }
                reminders = visibleReminders
                scheduleLocalReminderMirror(visibleReminders)
                // Verification is read after scheduling so it reflects the mirror that was just
                // set up.
                reminderVerification = readReminderNotificationVerification(appContext)
            }
            goalsResult.onSuccess {
                goals = it
                scheduleLocalGoalCheckinMirror(it)
            }
            proactiveEventsResult?.onSuccess {
                // Notification verification is re-read only when at least one event was shown.
                showProactiveEventNotifications(it)
                if (it.isNotEmpty()) {
                    reminderVerification = readReminderNotificationVerification(appContext)
                }
            }
            preferencesResult?.onSuccess {
                // While a save is in progress, the server copy is ignored so it cannot overwrite
                // the user's pending edit.
                if (!isSavingProactivePreferences) {
                    proactivePreferences = it
                    if (!isSavingProactivePreferences) {
                        proactivePausedLocal = it.proactivePaused
                        // The pause flag is persisted under "proactive_paused_local" as well as
                        // kept in memory.
                        prefs.edit().putBoolean("proactive_paused_local", it.proactivePaused).apply()
                    }
                    // The status depends only on holidayConsent being exactly "enabled"; any other
                    // value shows the "off" text.
                    proactivePreferencesStatus = if (it.holidayConsent == "enabled") {
                        uiText("已开启低打扰主动问候。", "Low-interruption proactive greetings are enabled.")
                    } else {
                        uiText(
                            "主动问候、公共假日和重要日期提示未开启。",
                            "Proactive greetings, public holiday, and special-date prompts are off.",
                        )
                    }
                }
            }
            relationshipBadgeResult?.onSuccess {
                // The badge uses the same guard, so the fetched badge is not applied while
                // relationship settings are being saved.
                if (!isSavingRelationshipMemorySettings) {
                    relationshipMemoryBadge = it
                }
            }
            // If guest mode became active during the requests, every account-scoped field is reset
            // instead of being filled.
            if (isGuestMode) {
                accountSyncStatus = null
                relationshipMemoryBadge = RelationshipMemoryBadge()
                memoryOverview = null
                memoryReviews = emptyList()
                stableMemoryFacts = emptyList()
                hiddenMemoryDraftKeys = emptySet()
                busyMemoryDraftKeys = emptySet()
                busyStableMemoryFactIds = emptySet()
                interestSubscriptionSummary = InterestSubscriptionSummary(emptyList())
                interestCards = emptyList()
                interestBookmarks = emptyList()
                interestCardsQuota = null
                interestCardsRecordId = null
                busyInterestCardIds = emptySet()
                expandingInterestCardIds = emptySet()
                savingInterestCardIds = emptySet()
                interestCardsStatus = uiText("登录后可生成私有兴趣卡片。", "Login to generate private interest cards.")
                interestBookmarksStatus = uiText("登录后可查看收藏的兴趣卡片。", "Login to view saved interest cards.")
            } else {
                // Sync status is replaced only on success; a failure keeps the last known status.
                syncStatusResult?.getOrNull()?.let { accountSyncStatus = it }
                overviewResult?.onSuccess {
                    val pendingImportId = it.pendingJobId
                    // Example: if pendingJobId is "42" and "import:42" is resolved, the pending
                    // job, summary, candidates and facts are cleared so the handled import is not
                    // offered again.
                    memoryOverview = if (pendingImportId != null && "import:$pendingImportId" in resolvedMemoryDraftKeys) {
                        it.copy(pendingJobId = null, pendingJobStatus = null, summary = null, pendingCandidates = emptyList(), stableMemoryFacts = emptyList())
                    } else {
                        it
                    }
                }
                reviewsResult?.onSuccess {
                    memoryReviews = mergePendingMemoryReviews(it, resolvedMemoryDraftKeys)
                }
                stableFactsResult?.onSuccess {
                    stableMemoryFacts = it
                }
                interestCardsResult?.onSuccess { result ->
                    val restoredCards = result.cards.map { card -> card.toUi() }
                    // Restored cards are merged into the existing ones rather than replacing them,
                    // and the count in the status message is taken after the merge.
                    interestCards = mergeInterestCards(interestCards, restoredCards, pending = false)
                    interestCardsRecordId = result.recordId
                    if (interestCards.isNotEmpty()) {
                        interestCardsStatus = uiText("已恢复 ${interestCards.size} 张未过期兴趣卡片。", "Restored ${interestCards.size} unexpired interest cards.")
                    }
                }
                // This runs after the cards are applied, so the empty check below sees any cards
                // that were just restored.
                interestSubscriptionsResult?.onSuccess { subscriptions ->
                    interestSubscriptionSummary = subscriptions
                    // The topic hint is shown only when there are no cards and no card load is in
                    // progress, so it never replaces a restore or loading message.
                    if (interestCards.isEmpty() && !isLoadingInterestCards) {
                        interestCardsStatus = if (subscriptions.activeTopics.isEmpty()) {
                            uiText("当前没有允许的兴趣主题。", "There are no allowed interest topics yet.")
                        } else {
                            uiText("还没有兴趣卡片。", "No interest cards yet.")
                        }
                    }
                }
            }
            // Shows the first non-null failure message in this listed order, or null when no
            // listed request failed.
            overviewError = listOfNotNull(
                remindersResult.exceptionOrNull()?.message,
                goalsResult.exceptionOrNull()?.message,
                proactiveEventsResult?.exceptionOrNull()?.message,
                syncStatusResult?.exceptionOrNull()?.message,
                overviewResult?.exceptionOrNull()?.message,
                reviewsResult?.exceptionOrNull()?.message,
                stableFactsResult?.exceptionOrNull()?.message,
                interestCardsResult?.exceptionOrNull()?.message,
                interestSubscriptionsResult?.exceptionOrNull()?.message,
            ).firstOrNull()
            // While a companion notice is present, the companion state is rebuilt from the local
            // fallback.
            if (companionStateNotice != null) {
                companionState = buildLocalCompanionStateFallback()
            }
            // Reached on every path that passes the version check, even when some requests failed.
            refreshingOverview = false
        }
    }

}
