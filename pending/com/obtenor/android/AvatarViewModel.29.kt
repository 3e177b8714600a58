/*
 * Handles user actions on companion settings and memories. Each public method checks guard flags
 * (guest mode, privacy lock, minor protection, legal acceptance, a save already running) and sets
 * a status string at once. The preference methods and the badge refresh also read the account,
 * owner and base URL on the calling thread. The methods then launch a coroutine in viewModelScope
 * for the network call. Preference saves bump overviewRefreshVersion and clear refreshingOverview,
 * while a badge refresh passes along the version it read at launch. Memory import and
 * chat-selection drafts share the isImportingMemory flag and the memoryImportStatus text, and call
 * refreshOverview once the service accepts the memory.
 */
package com.obtenor.android

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows one part of the AvatarViewModel class: the methods that save companion and
// relationship-memory preferences, refresh the memory badge, post a test reminder, and import or
// draft memories. The other parts of the class hold the members listed below that this part uses.
//
//   public final boolean getPrivacyLocked()
//   public final void setSelectedTab(AppTab tab)
//   public final String getRuntimeBaseUrl()
//   public final String getAccountAccessToken()
//   public final boolean getLegalRequiredAccepted()
//   public final void setNotificationStatus(String s)
//   public final void setProactivePreferencesStatus(String s)
//   public final boolean isSavingProactivePreferences()
//   public final void setSavingProactivePreferences(boolean z)
//   public final RelationshipMemoryBadge getRelationshipMemoryBadge()
//   public final void setRelationshipMemoryBadge(RelationshipMemoryBadge badge)
//   public final boolean isSavingRelationshipMemorySettings()
//   public final void setSavingRelationshipMemorySettings(boolean z)
//   public final void setRelationshipMemoryStatus(String s)
//   public final void setRefreshingOverview(boolean z)
//   public final String getMemorySourceName()
//   public final String getMemoryImportText()
//   public final void setMemoryImportText(String s)
//   public final void setMemoryImportStatus(String s)
//   public final boolean isImportingMemory()
//   public final void setImportingMemory(boolean z)
//   public final boolean isMinorProtectionActive()
//   public final boolean isGuestMode()
//   private final boolean ensureGenerationAllowed(String target)
//   final AccountIdentity currentAccount()
//   public final void refreshOverview()
//   final MemoryReviewRequestOwner memoryReviewRequestOwner()
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val runtimeClient = RuntimeClient(appContext)
    /**
     * Bumped by each preference save; a badge refresh carries the value read at its launch, which
     * no longer equals this field once a later save has bumped it.
     */
    private var overviewRefreshVersion: Long = 0L
    /**
     * Handle of the most recently launched proactive preference write; each new save overwrites
     * it.
     */
    private var proactivePreferenceWriteJob: Job? = null
    /**
     * Handle of the most recently launched discovery write; separate from the proactive one, so
     * the two saves are tracked independently.
     */
    private var relationshipPreferenceWriteJob: Job? = null

    fun saveProactivePreferences(
        enabled: Boolean,
        gentleGreetingEnabled: Boolean,
        holidayGreetingsEnabled: Boolean,
        holidayGoalContextEnabled: Boolean,
        audienceTags: Set<String>,
        schoolCalendarRegion: String,
        cohortDateGreetingsEnabled: Boolean,
        personalDateGreetingsEnabled: Boolean,
        quietHoursStart: String,
        quietHoursEnd: String
    ) {
        // A blocked call returns with no status message, so a second tap during a save is silently
        // ignored because of the saving flag set just below.
        if (
            isGuestMode ||
            privacyLocked ||
            isMinorProtectionActive ||
            !legalRequiredAccepted ||
            isSavingProactivePreferences
        ) return
        isSavingProactivePreferences = true
        // Bumping the version before launch makes any badge refresh that captured the old number
        // differ from the current value; refreshingOverview is cleared along with it.
        overviewRefreshVersion += 1
        refreshingOverview = false
        proactivePreferencesStatus = uiText("正在保存主动陪伴设置。", "Saving proactive companion settings.")
        // Account, owner and base URL are read here, before the coroutine starts, so the write
        // uses the values from tap time even if they change while it runs.
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        proactivePreferenceWriteJob = viewModelScope.launch {
            saveProactivePreferencesWrite(
                baseUrl = baseUrl,
                identity = identity,
                owner = owner,
                enabled = enabled,
                gentleGreetingEnabled = gentleGreetingEnabled,
                holidayGreetingsEnabled = holidayGreetingsEnabled,
                holidayGoalContextEnabled = holidayGoalContextEnabled,
                audienceTags = audienceTags,
                schoolCalendarRegion = schoolCalendarRegion,
                cohortDateGreetingsEnabled = cohortDateGreetingsEnabled,
                personalDateGreetingsEnabled = personalDateGreetingsEnabled,
                quietHoursStart = quietHoursStart,
                quietHoursEnd = quietHoursEnd
            )
        }
    }

    fun refreshRelationshipMemoryBadge() {
        // Unlike the saves, this does not check legal acceptance or an in-flight save, but it does
        // require a non-blank access token.
        if (isGuestMode || accountAccessToken.isBlank() || privacyLocked || isMinorProtectionActive) return
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        // Example: if the version is 3 here and a save then raises it to 4, this refresh still
        // carries 3.
        val version = overviewRefreshVersion
        val baseUrl = runtimeBaseUrl
        viewModelScope.launch {
            refreshRelationshipMemoryBadgeWrite(
                baseUrl = baseUrl,
                identity = identity,
                owner = owner,
                version = version
            )
        }
    }

    fun saveRelationshipMemoryDiscovery(enabled: Boolean) {
        if (
            isGuestMode ||
            privacyLocked ||
            isMinorProtectionActive ||
            !legalRequiredAccepted ||
            isSavingRelationshipMemorySettings
        ) return
        // Same guard, version bump and snapshot sequence as saveProactivePreferences, but with its
        // own saving flag and job, so a discovery save and a proactive save can run at the same
        // time.
        isSavingRelationshipMemorySettings = true
        overviewRefreshVersion += 1
        refreshingOverview = false
        relationshipMemoryStatus = uiText("正在保存关系记忆发现设置。", "Saving relationship memory discovery settings.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        relationshipPreferenceWriteJob = viewModelScope.launch {
            saveRelationshipMemoryDiscoveryWrite(
                baseUrl = baseUrl,
                identity = identity,
                owner = owner,
                enabled = enabled
            )
        }
    }

    fun markRelationshipMemoryBadgeSeen() {
        if (isGuestMode || accountAccessToken.isBlank()) return
        // There is nothing to clear when the count is zero or negative, so no request is sent.
        if (relationshipMemoryBadge.unreadCount <= 0) return
        val identity = currentAccount()
        viewModelScope.launch {
            // Any thrown error counts as false and leaves the unread count unchanged; only a true
            // result zeroes it.
            val marked = runCatching {
                runtimeClient.markRelationshipMemoryBadgeSeen(runtimeBaseUrl, identity)
            }.getOrDefault(false)
            if (marked) {
                // copy keeps every other badge field and resets only unreadCount.
                relationshipMemoryBadge = relationshipMemoryBadge.copy(unreadCount = 0)
            }
        }
    }

    fun postTestReminderNotification() {
        // With notifications blocked, only the status text changes and no channel or notification
        // is created.
        if (!appContext.canPostNotifications()) {
            notificationStatus = uiText(
                "System notifications are off, so the test banner cannot be sent. Open notification banner settings.",
                "System notifications are off, so the test banner cannot be sent. Open notification banner settings."
            )
            return
        }
        // The channel is created before the notification is built, because on Android 8 and later
        // a notification posted to a missing channel is not shown.
        appContext.createReminderChannel()
        // Falls back to an explicit MainActivity intent when the package manager returns no launch
        // intent.
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?: Intent(appContext, MainActivity::class.java)
        // The request code is the hash of a fixed string, so repeated tests reuse one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place; FLAG_IMMUTABLE states the
        // mutability that newer Android versions require.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            "avatar-reminder-test".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = uiText("Avatar test reminder", "Avatar test reminder")
        val body = uiText(
            "If banners are allowed, this notification appears at the top.",
            "If banners are allowed, this notification appears at the top."
        )
        val notification = appContext.buildReminderNotification(title, body, pendingIntent)
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Using the same fixed hash as the notification id means a second test replaces the first
        // banner instead of stacking a new one.
        manager.notify("avatar-reminder-test".hashCode(), notification)
        notificationStatus = uiText(
            "Test reminder sent. If it only appears in the notification list, allow pop-up or floating notifications in banner settings.",
            "Test reminder sent. If it only appears in the notification list, allow pop-up or floating notifications in banner settings."
        )
    }

    fun importMemoryText() {
        if (isGuestMode) {
            memoryImportStatus = uiText(
                "Guest mode does not unlock formal memory import. Save one display name from Me, then register to use Memory Bank.",
                "Guest mode does not unlock formal memory import. Save one display name from Me, then register to use Memory Bank."
            )
            return
        }
        if (!ensureGenerationAllowed("memory")) return
        // Whitespace-only input trims to empty and is rejected; the trimmed text is what gets
        // uploaded.
        val text = memoryImportText.trim()
        if (text.isEmpty() || isImportingMemory) {
            memoryImportStatus = uiText("Add memory text before importing.", "Add memory text before importing.")
            return
        }
        isImportingMemory = true
        memoryImportStatus = uiText("Uploading to the shared service.", "Uploading to the shared service.")
        // Identity is captured before launch, while the base URL and source name are read when the
        // coroutine runs.
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.importMemoryText(
                    baseUrl = runtimeBaseUrl,
                    identity = identity,
                    sourceName = memorySourceName.trim(),
                    text = text
                )
            }.onSuccess { result ->
                memoryImportStatus = if (result.ok) {
                    // The message prefers the summary, then the job id, then a fixed placeholder
                    // when both are null.
                    uiText(
                        "Memory draft generated: ${result.summary ?: result.jobId ?: "waiting for refresh"}",
                        "Memory draft generated: ${result.summary ?: result.jobId ?: "waiting for refresh"}"
                    )
                } else {
                    uiText("Service did not accept this memory.", "Service did not accept this memory.")
                }
                // Only an accepted import clears the input box and reloads the overview; a
                // rejected one keeps the text so it can be retried.
                if (result.ok) {
                    memoryImportText = ""
                    refreshOverview()
                }
            }.onFailure {
                // The exception message is shown as is; the generic text appears only when the
                // message is null.
                memoryImportStatus = it.message ?: uiText("Memory import failed.", "Memory import failed.")
            }
            // Reached after either branch, so the flag is cleared whether the call succeeded, was
            // rejected or threw.
            isImportingMemory = false
        }
    }

    fun createMemoryDraftFromChatSelection(text: String, sourceMessage: ChatMessage) {
        if (isGuestMode) {
            memoryImportStatus = uiText(
                "游客模式不会生成正式记忆审核草稿。请先注册或登录后再保存这段内容。",
                "Guest mode cannot create formal memory review drafts. Register or sign in before saving this text."
            )
            // Guests are still moved to the Memory tab so the status message is visible there.
            selectedTab = AppTab.Memory
            return
        }
        if (!ensureGenerationAllowed("memory")) return
        val selected = text.trim()
        // An empty selection or an import already running both stop here, since this flow and text
        // import share isImportingMemory.
        if (selected.isEmpty() || isImportingMemory) {
            memoryImportStatus = uiText(
                "请先保留需要记住的文本片段。",
                "Keep the text you want remembered before generating a draft."
            )
            return
        }
        isImportingMemory = true
        memoryImportStatus = uiText(
            "正在根据选中对话生成记忆审核草稿。",
            "Generating a memory review draft from the selected chat text."
        )
        // The tab switches before the request finishes, so progress and the result show in Memory.
        selectedTab = AppTab.Memory
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.createMemoryReviewFromSelection(
                    baseUrl = runtimeBaseUrl,
                    identity = identity,
                    sourceMessage = sourceMessage,
                    selectedText = selected
                )
            }.onSuccess { result ->
                memoryImportStatus = if (result.ok) {
                    uiText("已生成记忆审核草稿，请在记忆页确认。", "Memory review draft generated. Confirm it in Memory.")
                } else {
                    uiText("服务暂未接受这段记忆片段。", "Service did not accept this memory snippet.")
                }
                // Unlike text import, no input is cleared here; the overview is reloaded only
                // after the service accepts the snippet.
                if (result.ok) refreshOverview()
            }.onFailure {
                memoryImportStatus = it.message
                    ?: uiText("生成记忆审核草稿失败。", "Failed to generate memory review draft.")
            }
            isImportingMemory = false
        }
    }
}
