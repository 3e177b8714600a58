/*
 * Holds the app's screen state as Compose snapshot values that the UI reads; public vars have
 * private setters, or internal ones where screens and helpers of this module write them. At
 * construction it opens one private SharedPreferences file, passes it to several small stores, and
 * seeds the first-meeting, chat-welcome, minor-protection and privacy-lock state from what those
 * stores read back. Network work goes through one RuntimeClient and two lazily built controllers.
 * The controllers pull account and runtime values through lambdas, so they see the current state
 * at each call. Beside the observable fields, plain vars and Job handles keep bookkeeping that
 * Compose does not watch, and coroutines run in a main-thread supervisor scope.
 */
package com.obtenor.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.collections.setOf
import kotlin.coroutines.resume
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends AndroidViewModel so the Application is at hand for the preferences file and the
 * application context. Property initializers below run top to bottom, so an eager initializer may
 * only read properties declared above it.
 */
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Plain counter, not Compose state, so changing it never triggers recomposition; every
     * interaction and fact-sharing context captures its value at the moment the context is built.
     */
    internal var accountDataGeneration = 0L
    /**
     * Created before the other fields because most initializers below read persisted values from
     * this one private file.
     */
    internal val prefs = application.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
    /**
     * Both helpers receive this same preferences instance rather than opening a file of their own.
     */
    internal val firstMeetingState = FirstMeetingState(prefs)
    private val chatWelcomeState = ChatWelcomeState(prefs)
    var chatWelcomeVisible by mutableStateOf(false)
        private set
    internal val minorProtectionStore = MinorProtectionStore(application)
    private val privacyLockStore = PrivacyLockStore(application)
    var minorProtectionEnabled by mutableStateOf(minorProtectionStore.enabled)
        private set
    var privacyLockEnabled by mutableStateOf(privacyLockStore.enabled)
        private set
    var privacyLockGraceSeconds by mutableStateOf(privacyLockStore.graceSeconds)
        private set
    /**
     * Seeded from the enabled flag, so an enabled lock always starts in the locked state after the
     * view model is created.
     */
    var privacyLocked by mutableStateOf(privacyLockStore.enabled)
        private set
    var privacyLockAutoPromptAttempted by mutableStateOf(false)
    /**
     * A plain field rather than snapshot state, so updates to it are not observed by Compose; it
     * starts at -1L.
     */
    private var privacyLockPausedAtElapsedMs: Long = -1L
    // This run's request lines for the Activity page, oldest first; kept in memory only.
    internal val runLogs = mutableStateListOf<String>()
    var systemMinorProtectionState by mutableStateOf(SystemMinorProtectionState.Unknown)
        private set
    /**
     * The predicate negates minorProtectionStore.enabled each time it is invoked, so it follows
     * the store itself rather than the minorProtectionEnabled snapshot taken above.
     */
    internal val runtimeClient = RuntimeClient(onRequest = { request ->
        val line = "${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))} $request"
        viewModelScope.launch { runLogs.add(line) }
    }) { !minorProtectionStore.enabled }
    internal val appContext = application.applicationContext
    internal val chatSessionStore = ChatSessionStore(appContext)
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate runs
     * work at once when already on the main thread; this scope is separate from viewModelScope.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy defers construction until first access, by which point every field declared below,
     * including those the gate lambda reads, has been initialized.
     */
    internal val conversationInteractions by lazy {
        ConversationInteractionController(
            viewModelScope,
            {
                // All six conditions are read when the lambda runs; if any fails, for example a
                // guest session that still holds a non-blank token, the lambda yields null instead
                // of a context.
                if (legalRequiredAccepted && runtimeAccessPolicy.conversationInteractionsEnabled && !privacyLocked &&
                    !isMinorProtectionActive() && !isGuestMode && accountAccessToken.isNotBlank()
                ) {
                    // The context holds the account (with its access token), base URL and
                    // generation as they are when the lambda runs.
                    ConversationInteractionContext(currentAccount(), runtimeBaseUrl, accountDataGeneration)
                } else {
                    null
                }
            },
            { ensureGenerationAllowed() },
            ::conversationInteractionWithSignInCheck,
            { snapshot -> refreshConversationInteractionHistory(snapshot) },
        )
    }
    /**
     * Uses the same gates as the interaction controller except runtimeAccessPolicy, so fact
     * sharing can still get a context when conversationInteractionsEnabled is false.
     */
    internal val memoryFactSharing: MemoryFactSharingController by lazy {
        MemoryFactSharingController(
            scope = viewModelScope,
            context = {
                if (!legalRequiredAccepted || privacyLocked || isMinorProtectionActive() || isGuestMode || accountAccessToken.isBlank()) {
                    // Any failed gate yields null here; the checks are listed in a different order
                    // but must all pass for a context.
                    null
                } else {
                    ConversationInteractionContext(currentAccount(), runtimeBaseUrl, accountDataGeneration)
                }
            },
            request = { context, method, path, body ->
                val result = runtimeClient.conversationInteractionRequest(context, method, path, body)
                // A 401 logs out only if account, runtime and data generation are unchanged, so a late
                // reply for an old session cannot sign out a newer one.
                if (result.status == 401 &&
                    context == ConversationInteractionContext(currentAccount(), runtimeBaseUrl, accountDataGeneration)
                ) {
                    logoutAccount()
                }
                result
            },
            invalidateReads = InvalidateMemoryFactReads(this),
            apply = { wire ->
                val fact = toStableMemoryFact(wire)
                if (fact != null) {
                    // Replacement is by id and never appends: with facts [a, b], an update for b
                    // gives [a, b'], while an update for an unknown id c leaves the list
                    // unchanged, as does a wire value toStableMemoryFact converts to null.
                    stableMemoryFacts = stableMemoryFacts.map { if (it.id == fact.id) fact else it }
                    // While the read-only sharing view is open, only facts that are still shared stay listed.
                    navigationFacts = navigationFacts
                        .map { if (it.id == fact.id) fact else it }
                        .filter { navigationReadOnly != NavigationDestination.Sharing || it.sharing?.enabled == true }
                }
            },
            settled = {
                if (!memoryFactSharing.batchBusy && memoryFactSharing.busyIds.isEmpty()) {
                    // Runs only once no batch and no single fact is busy, so with several toggles
                    // in flight only the load that finishes last refreshes the count.
                    refreshSharingAuthorizedCount()
                    // Only the read-only Sharing view is reopened through
                    // openConversationDestination; other destinations are left as they are.
                    if (navigationReadOnly == NavigationDestination.Sharing) openConversationDestination(NavigationDestination.Sharing)
                }
            },
        )
    }
    var selectedTab by mutableStateOf(AppTab.Chat)
        internal set
    var requestedAccountSection by mutableStateOf<AccountSection?>(null)
        internal set
    var requestedMemoryDestination by mutableStateOf<NavigationDestination?>(null)
        internal set
    var requestedAccountDestination by mutableStateOf<NavigationDestination?>(null)
        internal set
    var navigationReadOnly by mutableStateOf<NavigationDestination?>(null)
        internal set
    /**
     * A plain field, not snapshot state, so changing it alone does not recompose anything.
     */
    private var navigationReadOnlyOrigin = AppTab.Chat
    var navigationFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
        internal set
    var navigationLoadStatus by mutableStateOf("")
        internal set
    var navigationReadOnlyLoading by mutableStateOf(false)
        internal set
    var authCompletionSequence by mutableStateOf(0)
        private set
    /**
     * Both keys are read with a null default, so a fresh install passes two nulls to
     * resolveAppUiTheme.
     */
    var selectedTheme by mutableStateOf(
        resolveAppUiTheme(
            storedTheme = prefs.getString("ui_theme", null),
            migrationMarker = prefs.getString("ui_theme_set", null),
        )
    )
        private set
    /**
     * Declared before uiLanguageBootstrap, which reads it, and before the first later initializer
     * that calls uiText.
     */
    var selectedUiLanguage by mutableStateOf(normalizedUiLanguage(prefs.getString("ui_language", null)))
        private set
    // Applies the stored UI language override while the view model is constructed.
    private val uiLanguageBootstrap: Unit = applyUiLanguageOverride(selectedUiLanguage)
    // Resolve the runtime base URL at construction time.
    var runtimeBaseUrl by mutableStateOf(initialRuntimeBaseUrl())
        private set
    /**
     * getString already returns the default when the key is missing; the elvis repeats it only to
     * satisfy the nullable return type.
     */
    var accountSessionId by mutableStateOf(prefs.getString("account_session_id", "android-mvp-session") ?: "android-mvp-session")
        private set
    /**
     * The token comes from AccountAccessTokenVault rather than from the preferences file that
     * holds the other account fields.
     */
    var accountAccessToken by mutableStateOf(AccountAccessTokenVault.read(appContext))
        private set
    var accountUserId by mutableStateOf(prefs.getString("account_user_id", "android-mvp-user") ?: "android-mvp-user")
        private set
    /**
     * The memory scope falls back to the same default value as the user id above.
     */
    var accountMemoryScope by mutableStateOf(prefs.getString("account_memory_scope", "android-mvp-user") ?: "android-mvp-user")
        private set
    var accountMode by mutableStateOf(initialAccountMode())
        private set
    /**
     * Derived once from accountMode at construction, which is why it must come after accountMode;
     * later mode changes do not recompute it.
     */
    var showStandaloneAuthEntry by mutableStateOf(shouldShowStandaloneAuthEntry(accountMode))
        private set
    var guestId by mutableStateOf(stableGuestId())
        private set
    /**
     * Clamped to 0..10 and defaulting to 10 when absent: a stored 15 becomes 10 and a stored -3
     * becomes 0.
     */
    var guestRemainingReplies by mutableStateOf(prefs.getInt("guest_remaining_replies", 10).coerceIn(0, 10))
        private set
    var guestDisplayName by mutableStateOf(prefs.getString("guest_display_name", null))
        private set
    var guestDisplayNameLocked by mutableStateOf(prefs.getBoolean("guest_display_name_locked", false))
        private set
    /**
     * Needs both the flag and an exact match of the stored version; a device that accepted an
     * older version reads false here while the pending check below reads true, and a blank stored
     * version with the flag unset leaves both false.
     */
    var legalRequiredAccepted by mutableStateOf(
        prefs.getBoolean("legal_required_accepted", false) &&
            prefs.getString("legal_policy_version", "") == "2026-10-26-store-v2",
    )
        private set
    // Pending when flagged, or when an earlier, different policy version was accepted.
    var legalPolicyUpdatePending by mutableStateOf(
        prefs.getBoolean("legal_policy_update_pending", false) ||
            (
                prefs.getString("legal_policy_version", "")?.isNotBlank() == true &&
                    prefs.getString("legal_policy_version", "") != "2026-10-26-store-v2"
                ),
    )
        private set
    var legalImprovementAccepted by mutableStateOf(prefs.getBoolean("legal_improvement_accepted", false))
        private set
    var isSubmittingLegalConsent by mutableStateOf(false)
        private set
    var legalConsentError by mutableStateOf<String?>(null)
        private set
    /**
     * A stored name that is blank counts as missing, so the uiText fallback is used for both
     * absent and blank values.
     */
    var companionDisplayName by mutableStateOf(prefs.getString(companionNamePreferenceKey(), null)?.takeIf { it.isNotBlank() } ?: uiText("小伴", "Banivia"))
        private set
    var firstMeetingCompleted by mutableStateOf(readFirstMeetingCompleted())
        private set
    var namingPreferences by mutableStateOf<NamingPreferences?>(null)
        private set
    /**
     * A guest meets the companion once, past the legal gate and the sign-in entry, until naming_guest_completed is written.
     */
    var namingOnboardingVisible by mutableStateOf(isGuestMode && !prefs.getBoolean("naming_guest_completed", false))
        private set
    /**
     * Onboarding steps start counting at 1.
     */
    var namingOnboardingStep by mutableStateOf(1)
        private set
    var isLoadingNamingPreferences by mutableStateOf(false)
        private set
    var isSavingNamingPreferences by mutableStateOf(false)
        private set
    var namingError by mutableStateOf<String?>(null)
        private set
    var showChatStarterGuide by mutableStateOf(false)
        private set
    var isRequestingRegistrationCode by mutableStateOf(false)
        private set
    var smsAuthCodeSentTo by mutableStateOf<String?>(null)
        private set
    var isRegisteringAccount by mutableStateOf(false)
        private set
    var isLoggingInAccount by mutableStateOf(false)
        private set
    var isRequestingPasswordReset by mutableStateOf(false)
        private set
    var isCheckingAppUpdate by mutableStateOf(false)
        private set
    var latestAndroidRelease by mutableStateOf<AndroidReleaseInfo?>(null)
        private set
    var appUpdateStatus by mutableStateOf<String?>(null)
        private set
    var showAppUpdatePrompt by mutableStateOf(false)
        private set
    var localAvatarPath by mutableStateOf<String?>(null)
        internal set
    var officialAvatarPath by mutableStateOf<String?>(null)
        private set
    /**
     * Each remote call first runs check, which throws IllegalStateException with the message
     * avatar_access_locked when locked, minor-protected or lacking consent; unlike the context
     * gates above, it does not test guest mode or the token.
     */
    internal val avatarCommerce = AvatarCommerceController(
        prefs = prefs,
        scope = viewModelScope,
        images = AvatarImageRepository(appContext),
        request = { baseUrl, identity, method, path, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "avatar_access_locked" }
            runtimeClient.avatarCommerce(baseUrl, identity, method, path, body)
        },
        applied = { officialPath, clearLocal ->
            officialAvatarPath = officialPath
            if (clearLocal) {
                // When clearLocal is true both the in-memory path and the stored key are cleared;
                // apply() queues the removal without blocking the caller.
                localAvatarPath = null
                prefs.edit().remove(avatarPhotoPreferenceKey()).apply()
            }
        },
    )
    /**
     * Same guard and same runtimeClient.avatarCommerce call as the avatar controller, but failing
     * with its own message so the source can be told apart.
     */
    internal val benefitCommerce = BenefitCommerceController(
        prefs = prefs,
        scope = viewModelScope,
        request = { baseUrl, identity, method, path, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "benefit_access_locked" }
            runtimeClient.avatarCommerce(baseUrl, identity, method, path, body)
        },
    )
    /**
     * History and referral below share one failure message, so that message alone does not say
     * which of the two was blocked.
     */
    internal val commerceHistory = CommerceHistoryController(
        scope = viewModelScope,
        request = { baseUrl, identity, method, path, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "commerce_access_locked" }
            runtimeClient.avatarCommerce(baseUrl, identity, method, path, body)
        },
    )
    internal val commerceReferral = CommerceReferralController(
        scope = viewModelScope,
        request = { baseUrl, identity, method, path, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "commerce_access_locked" }
            runtimeClient.avatarCommerce(baseUrl, identity, method, path, body)
        },
    )
    var accountSaveStatus by mutableStateOf(uiText("This identity is used for shared service sessions, memory, and reminders.", "This identity is used for shared service sessions, memory, and reminders."))
        internal set
    var health by mutableStateOf<RuntimeHealth?>(null)
        private set
    private var lastHealthUrl by mutableStateOf("")
    var runtimeSaveStatus by mutableStateOf(uiText("Requests use the shared service address saved here.", "Requests use the shared service address saved here."))
        private set
    var llmTestStatus by mutableStateOf<String?>(null)
        private set
    var companionState by mutableStateOf<CompanionState?>(null)
        private set
    var accountSyncStatus by mutableStateOf<AccountSyncStatus?>(null)
        private set
    var accountSecurityStatus by mutableStateOf<AccountSecurityStatus?>(null)
        private set
    var accountProfile by mutableStateOf<AccountProfile?>(null)
        private set
    var contactAuthorizationPhone by mutableStateOf<String?>(null)
        private set
    var contactAuthorizationStatus by mutableStateOf<String?>(null)
        private set
    /**
     * Until replaced, the default policy's conversationInteractionsEnabled decides whether the
     * interaction gate can pass.
     */
    var runtimeAccessPolicy by mutableStateOf(RuntimeAccessPolicy())
        private set
    var accountSecurityMessage by mutableStateOf<String?>(null)
        private set
    var isAccountSecurityBusy by mutableStateOf(false)
        private set
    /**
     * Deadlines come from storage while the clock starts at construction time; the ticker started
     * in init is what keeps the countdown moving.
     */
    var verificationDeadlines by mutableStateOf(readStoredVerificationDeadlines())
        private set
    var verificationCountdownNow by mutableStateOf(System.currentTimeMillis())
        private set
    var engagementSummary by mutableStateOf<EngagementSummaryUi?>(null)
        private set
    var engagementLedger by mutableStateOf<List<EngagementLedgerEntryUi>>(emptyList())
        private set
    var engagementStatus by mutableStateOf(uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points."))
        private set
    var isLoadingEngagement by mutableStateOf(false)
        private set
    internal var billingOverview by mutableStateOf<BillingOverview?>(null)
        private set
    var profileEntitlement by mutableStateOf<BillingEntitlement?>(null)
        private set
    var sharingAuthorizedCount by mutableStateOf<Int?>(null)
        private set
    var selectedBillingProductId by mutableStateOf<String?>(null)
        private set
    var currentBillingOrder by mutableStateOf<BillingOrder?>(null)
        private set
    var billingStatus by mutableStateOf(uiText("正在读取会员状态。", "Loading membership status."))
        private set
    var isBillingBusy by mutableStateOf(false)
        private set
    var wechatPayLaunchRequest by mutableStateOf<WechatPayParameters?>(null)
        private set
    var isRefreshingCompanionState by mutableStateOf(false)
        private set
    var companionStateError by mutableStateOf<String?>(null)
        private set
    var companionStateNotice by mutableStateOf<String?>(null)
        private set
    var deviceContext by mutableStateOf(readDeviceContext())
        private set
    var qrLoginPayload by mutableStateOf<QrLoginPayload?>(null)
        private set
    var qrLoginStatus by mutableStateOf(uiText("Scan the Web QR code with the signed-in Android app, then approve binding.", "Scan the Web QR code with the signed-in Android app, then approve binding."))
        internal set
    var qrLoginError by mutableStateOf<String?>(null)
        private set
    private val qrScanFlow = QrScanFlow()
    internal var qrScanUi by mutableStateOf(QrScanSnapshot())
        private set
    var qrCameraPermissionRequestNonce by mutableStateOf(0L)
        private set
    var isResolvingQrLogin by mutableStateOf(false)
        private set
    var isApprovingQrLogin by mutableStateOf(false)
        private set
    var isCheckingHealth by mutableStateOf(false)
        private set
    var healthError by mutableStateOf<String?>(null)
        private set
    var pendingInput by mutableStateOf("")
        internal set
    var chatInputFocused by mutableStateOf(false)
        internal set
    var chatStickerSheetOpen by mutableStateOf(false)
        internal set
    var openRememberMessageId by mutableStateOf<String?>(null)
        internal set
    var isSending by mutableStateOf(false)
        private set
    var runtimeStatusText by mutableStateOf<String?>(null)
        internal set
    var runtimeStreamPreview by mutableStateOf<String?>(null)
        internal set
    var chatError by mutableStateOf<String?>(null)
        internal set
    var locationPermissionRequestNonce by mutableStateOf(0)
        private set
    var voiceStatus by mutableStateOf(uiText("Voice input uses Android speech recognition, then sends text to the shared service.", "Voice input uses Android speech recognition, then sends text to the shared service."))
        internal set
    var notificationStatus by mutableStateOf(uiText("Confirmed reminders are mirrored as local Android notifications.", "Confirmed reminders are mirrored as local Android notifications."))
        private set
    /**
     * These three readiness values are sampled once at construction; nothing in these initializers
     * refreshes them.
     */
    var reminderPermissionReady by mutableStateOf(canPostNotifications(appContext))
        private set
    var exactReminderReady by mutableStateOf(canScheduleExactReminder(appContext))
        private set
    var reminderVerification by mutableStateOf(readReminderNotificationVerification(appContext))
        private set
    var proactivePausedLocal by mutableStateOf(prefs.getBoolean("proactive_paused_local", false))
        private set
    /**
     * Always false in guest mode whatever consent is stored; it must follow accountMode and
     * accountUserId, which it reads.
     */
    var backgroundSyncEnabled by mutableStateOf(accountMode != AccountMode.Guest && userHasBackgroundSyncConsent(prefs, accountUserId))
        private set
    var proactivePreferences by mutableStateOf<ProactivePreferences?>(null)
        private set
    var proactivePreferencesStatus by mutableStateOf(uiText("登录后读取主动陪伴设置。", "Sign in to load proactive companion settings."))
        private set
    var isSavingProactivePreferences by mutableStateOf(false)
        private set
    var relationshipMemoryBadge by mutableStateOf(RelationshipMemoryBadge(enabled = false, pendingCount = 0, unreadCount = 0))
        internal set
    var isSavingRelationshipMemorySettings by mutableStateOf(false)
        internal set
    var relationshipMemoryStatus by mutableStateOf(uiText("登录后读取关系记忆发现设置。", "Sign in to load relationship memory settings."))
        internal set
    var modeHint by mutableStateOf(uiText("小伴", "Companion"))
        private set
    var lastTaskId by mutableStateOf<String?>(null)
        private set
    var pendingConfirmation by mutableStateOf<PendingConfirmation?>(null)
        internal set
    var isConfirming by mutableStateOf(false)
        private set
    var isSubmittingFeedback by mutableStateOf(false)
        private set
    var feedbackStatus by mutableStateOf(uiText("请选择问题类型并填写内容。截图和最近对话默认不会上传。", "Choose a category and enter details. Screenshots and recent chat are not uploaded by default."))
        private set
    var systemMessages by mutableStateOf<List<SystemMessageItem>>(emptyList())
        private set
    var systemMessagesStatus by mutableStateOf<String?>(null)
        private set
    var isRefreshingSystemMessages by mutableStateOf(false)
        private set
    var isRefreshingOverview by mutableStateOf(false)
        internal set
    var overviewError by mutableStateOf<String?>(null)
        private set
    var reminders by mutableStateOf<List<ReminderItem>>(emptyList())
        private set
    /**
     * getStringSet may return null, which is turned into an empty set.
     */
    var hiddenReminderKeys by mutableStateOf<Set<String>>(prefs.getStringSet("hidden_reminder_keys", emptySet()) ?: emptySet())
        private set
    var goals by mutableStateOf<List<GoalItem>>(emptyList())
        private set
    var selectedGoalIndex by mutableStateOf(0)
        internal set
    /**
     * Stored counts below zero are raised to 0, so a stored -2 shows no badge count.
     */
    var unseenGoalBadgeCount by mutableStateOf(prefs.getInt("goal_tab_unseen_goal_count", 0).coerceAtLeast(0))
        private set
    var unseenReminderBadgeCount by mutableStateOf(prefs.getInt("goal_tab_unseen_reminder_count", 0).coerceAtLeast(0))
        private set
    var memoryOverview by mutableStateOf<MemoryOverview?>(null)
        private set
    var memoryReviews by mutableStateOf<List<MemoryReviewCandidate>>(emptyList())
        private set
    var stableMemoryFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
        private set
    var hiddenMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
        private set
    var busyMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
        private set
    var busyStableMemoryFactIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    var interestCards by mutableStateOf<List<InterestCardUi>>(emptyList())
        internal set
    var interestBookmarks by mutableStateOf<List<InterestCardUi>>(emptyList())
        private set
    var interestCardsStatus by mutableStateOf(uiText("根据允许的兴趣主题生成一组低频私有兴趣卡片。", "Generate a private low-frequency set from allowed topics."))
        internal set
    var interestBookmarksStatus by mutableStateOf(uiText("已收藏的兴趣卡片会显示在这里。", "Saved cards will appear here."))
        private set
    var interestCardsQuota by mutableStateOf<InterestCardQuotaUi?>(null)
        internal set
    var interestCardsRecordId by mutableStateOf<String?>(null)
        internal set
    /**
     * Kept to 1..7 days with a default of 1: a stored 0 becomes 1 and a stored 30 becomes 7.
     */
    var interestCardRetentionDays by mutableStateOf(prefs.getInt("interest_card_retention_days", 1).coerceIn(1, 7))
        private set
    var interestSubscriptionSummary by mutableStateOf(InterestSubscriptionSummary(emptyList()))
        private set
    var isLoadingInterestCards by mutableStateOf(false)
        internal set
    var isLoadingInterestBookmarks by mutableStateOf(false)
        private set
    var busyInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var expandingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var savingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var memorySourceName by mutableStateOf(uiText("手动记忆", "Manual memo"))
        internal set
    var memoryImportText by mutableStateOf("")
        internal set
    var memoryImportStatus by mutableStateOf(uiText("Paste background notes to generate memory drafts for review.", "Paste background notes to generate memory drafts for review."))
        internal set
    var isImportingMemory by mutableStateOf(false)
        private set
    var isApplyingMemory by mutableStateOf(false)
        private set
    /**
     * LinkedHashMap keeps drafts in insertion order; this field and the next are plain values, so
     * changes to them do not recompose.
     */
    private val stagedMemoryDraftOwners = LinkedHashMap<String, MemoryReviewRequestOwner>()
    internal var resolvedMemoryDraftKeys: Set<String> = emptySet()
    /**
     * A snapshot list mutated in place, so additions and removals are observed without reassigning
     * the field; messages below works the same way.
     */
    internal val chatSessions = mutableStateListOf<ChatSession>()
    var activeChatSessionId by mutableStateOf<String?>(null)
        private set
    var chatSessionStatus by mutableStateOf<String?>(null)
        private set
    var chatScrollRequestNonce by mutableStateOf(0L)
        private set
    internal val messages = mutableStateListOf<ChatMessage>()

    private var verificationCountdownTicker: Job? = null

    private var sharingCountJob: Job? = null

    internal var overviewRefreshVersion = 0L

    private var lastAvatarForegroundRefresh = 0L

    private var lastDailyEngagementTouchKey: String? = null

    private var pendingNavigation: NavigationDestination? = null

    internal var navigationGeneration = 0

    private var consentedServicesStarted = false

    private var contactAuthorizationOperation: String? = null

    private var contactAuthorizationTarget: String? = null

    private var contactAuthorizationToken: String? = null

    private var billingReconcileRequested = false

    private var protectionGeneration = 0L

    internal var companionNameGeneration = 0L

    internal var namingOperationId: String? = null

    internal var namingOperationPayload: String? = null

    private var memoryClassificationPollingJob: Job? = null

    private var proactivePreferenceWriteJob: Job? = null

    private var profileEntitlementJob: Job? = null

    private var qrApprovalJob: Job? = null

    private var qrApprovalOutcomeUnknown = false

    private var qrVerificationJob: Job? = null

    private var relationshipPreferenceWriteJob: Job? = null

    private var sharingCountRequestVersion = 0L

    private var deferredLocationPermissionText: String? = null

    private var deferredLocationPermissionPrefix: String? = null

    private var qrAuthEpoch = 0L

    /**
     * Both read-only aliases expose the naming-preferences save state under companion-name names.
     */
    val isSavingCompanionName: Boolean
        get() = isSavingNamingPreferences

    val companionNameMessage: String?
        get() = namingError

    // Guests never see a custom avatar; a local avatar takes precedence over the official one.
    val customAvatarPath: String?
        get() = if (isGuestMode) null else localAvatarPath ?: officialAvatarPath

    /**
     * Each counter is capped at 99, so this sum ranges from 0 to 198.
     */
    val goalTabBadgeCount: Int
        get() = (unseenGoalBadgeCount + unseenReminderBadgeCount).coerceAtLeast(0)

    /**
     * Runs after every property initializer above, so all fields it touches already hold their
     * restored values.
     */
    init {
        // The source name starts as the built-in default from above and is passed through
        // localizedBuiltInMemorySource.
        memorySourceName = localizedBuiltInMemorySource(memorySourceName)
        // With minor protection on, none of the account work below starts: no identity
        // normalization, session loading, countdown ticker or services.
        if (!minorProtectionEnabled) {
            // Normalization comes before loading the chat sessions of the current owner.
            normalizeStoredAccountIdentity()
            loadChatSessionsForCurrentOwner()
            startVerificationCountdownTicker()
            // Consented services start only when the current policy version was accepted; the
            // other three steps run without it.
            if (legalRequiredAccepted) {
                startConsentedServices()
            }
        }
    }

    /**
     * Returns silently when the fact is busy or found in neither list; stableMemoryFacts is
     * searched first, so if both lists hold the id, its sharing state is the one passed on.
     */
    fun setMemoryFactSharing(factId: String, enabled: Boolean) {
        if (factId in busyStableMemoryFactIds) return
        val fact = stableMemoryFacts.firstOrNull { it.id == factId }
            ?: navigationFacts.firstOrNull { it.id == factId }
            ?: return
        memoryFactSharing.set(factId, fact.sharing, enabled)
    }

    /**
     * Example: ids ["a", "a", "b"] where only "a" is shared and idle yields the map {a to its
     * sharing}; distinct drops the repeat, and ids missing from navigationFacts are skipped.
     */
    fun revokeMemorySharing(factIds: List<String>) {
        val factsById = navigationFacts.associateBy { it.id }
        // Only facts shown in navigation whose sharing is enabled and not already being updated.
        val revocable = factIds.distinct().mapNotNull { id ->
            factsById[id]?.sharing
                ?.takeIf { it.enabled && id !in busyStableMemoryFactIds }
                ?.let { id to it }
        }.toMap()
        // The map can be empty when nothing qualifies; it is still handed over.
        memoryFactSharing.revokeBatch(revocable)
    }

    /**
     * Bumping both version counters makes any previously captured version unequal to the current
     * one, and the running sharing-count job is cancelled and forgotten so a later request starts
     * fresh.
     */
    internal fun invalidateMemoryFactReads() {
        overviewRefreshVersion += 1
        isRefreshingOverview = false
        sharingCountRequestVersion += 1
        sharingCountJob?.cancel()
        sharingCountJob = null
    }

    /**
     * Does nothing without a context key; a "completed" snapshot also refreshes the overview
     * before the history reload is launched asynchronously.
     */
    private fun refreshConversationInteractionHistory(snapshot: ConversationInteractionSnapshot) {
        val contextKey = conversationInteractions.contextKey ?: return
        if (snapshot.status == "completed") refreshOverview()
        viewModelScope.launch {
            refreshConversationInteractionHistory(contextKey, snapshot)
        }
    }

    private suspend fun refreshConversationInteractionHistory(
        owner: ConversationInteractionContext,
        snapshot: ConversationInteractionSnapshot
    ) {
        // Fetch failures and null results end the refresh silently, leaving stored messages untouched.
        val loaded = runCatching {
            runtimeClient.conversationMessages(
                owner.baseUrl,
                owner.account,
                snapshot.sessionId,
                300
            )
        }.getOrNull() ?: return

        // 只在互动上下文未变化时写入结果。
        if (owner != conversationInteractions.contextKey) return
        val sessions = chatSessions.toList()
        // Matches on the local id or the runtime-mapped id. If neither matches, a new session keyed by
        // the server id is built and later inserted first.
        val session = sessions.firstOrNull { existing ->
            existing.id == snapshot.sessionId ||
                runtimeConversationSessionId(owner.account, existing.id) == snapshot.sessionId
        } ?: ChatSession(
            id = snapshot.sessionId,
            title = snapshot.title,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            messageCount = 0,
            lastMessagePreview = "",
            ownerKey = chatOwnerKey(),
            runtimeSessionId = snapshot.sessionId
        )
        val merged = mergeChatMessages(
            currentMessages = if (activeChatSessionId == session.id) messages.toList() else {
                chatSessionStore.loadMessages(session.id)
            },
            serverMessages = loaded
        ).messages
        chatSessionStore.saveMessages(session.id, merged)
        val updated = session.copy(
            runtimeSessionId = snapshot.sessionId,
            updatedAt = merged.lastOrNull()?.createdAt ?: session.updatedAt,
            messageCount = merged.size,
            lastMessagePreview = merged.lastOrNull()?.text?.take(96).orEmpty()
        )
        chatSessionStore.upsertSession(updated)
        val index = chatSessions.indexOfFirst { it.id == session.id }
        if (index >= 0) chatSessions[index] = updated else chatSessions.add(0, updated)
        // Only the visible session's list is replaced. Bumping the nonce requests a scroll.
        if (activeChatSessionId == session.id) {
            messages.clear()
            messages.addAll(merged)
            chatScrollRequestNonce += 1
        }
    }

    /**
     * A stored mode always wins; otherwise Registered is inferred only when both user and session
     * ids are stored and differ from the fallback values used by the accountUserId and
     * accountSessionId initializers. Example: a stored user id with no session id gives Guest.
     */
    private fun initialAccountMode(): AccountMode {
        val storedMode = prefs.getString("account_mode", null)
        if (storedMode != null) return AccountMode.fromKey(storedMode)

        val storedUserId = prefs.getString("account_user_id", null).orEmpty()
        val storedMemoryScope = prefs.getString("account_memory_scope", null).orEmpty()
        val storedSessionId = prefs.getString("account_session_id", null).orEmpty()
        return when {
            storedUserId.isNotBlank() &&
                storedSessionId.isNotBlank() &&
                storedUserId != "android-mvp-user" &&
                storedSessionId != "android-mvp-session" -> AccountMode.Registered
            else -> AccountMode.Guest
        }
    }

    private fun shouldShowStandaloneAuthEntry(initialMode: AccountMode): Boolean {
        return initialMode == AccountMode.Guest && !prefs.getBoolean("auth_entry_dismissed", false)
    }

    /**
     * Blank stored ids count as absent; a new id is "guest_" plus the UUID with dashes removed,
     * written with apply so it is reused on later launches.
     */
    private fun stableGuestId(): String {
        prefs.getString("guest_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = "guest_${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString("guest_id", generated).apply()
        return generated
    }

    private fun initialRuntimeBaseUrl(): String {
        val stored = prefs.getString("runtime_base_url", null)?.trim().orEmpty()
        // A blank or legacy local address is replaced by the default, which is empty: no server
        // until an address is saved. Other values are kept.
        if (stored.isNotBlank() && stored != "http://192.168.1.51:3110") return stored
        // Writing the default back also clears a stored legacy address.
        prefs.edit().putString("runtime_base_url", DEFAULT_RUNTIME_URL).apply()
        return DEFAULT_RUNTIME_URL
    }

    fun openConversationDestination(
        target: NavigationDestination,
        owner: String = ""
    ) {
        if (isMinorProtectionActive() || privacyLocked) return
        // A non-empty owner must match the signed-in user; guests never match.
        if (owner.isNotEmpty() && (isGuestMode || owner != accountUserId)) {
            chatError = uiText("账号已变化，请重新发起导航。", "Account changed. Ask again.")
            return
        }
        // Every destination except Privacy needs a registered account with an access token; the
        // request is parked so it can resume after login.
        if (target != NavigationDestination.Privacy && (isGuestMode || accountAccessToken.isBlank())) {
            openStandaloneLogin()
            pendingNavigation = target
            return
        }
        // Recorded only when no read-only view is open, so chaining destinations keeps the first
        // tab as the return point.
        if (navigationReadOnly == null) navigationReadOnlyOrigin = selectedTab
        // A repeat request for the destination already loading is ignored.
        if (navigationReadOnly == target && navigationReadOnlyLoading) return
        val generation = ++navigationGeneration
        val account = currentAccount()
        val runtime = runtimeBaseUrl

        // Set synchronously, before the coroutine starts, so the loading state is visible at once.
        if (listOf(NavigationDestination.Confirmed, NavigationDestination.Sharing).contains(target)) {
            navigationReadOnlyLoading = true
        }
        viewModelScope.launch {
            OpenConversationDestinationCall(target, this@AvatarViewModel, account, generation, runtime).invoke()
        }
    }

    /**
     * The generation bump makes any in-flight fetch discard its result before the view state is
     * reset.
     */
    fun closeConversationNavigationReadOnly() {
        navigationGeneration++
        navigationReadOnly = null
        navigationFacts = emptyList()
        navigationLoadStatus = ""
        navigationReadOnlyLoading = false
        selectedTab = navigationReadOnlyOrigin
    }

    /**
     * Unlike closing, this also drops any parked request and pending tab destinations but leaves
     * the selected tab and status text alone.
     */
    fun cancelConversationNavigation() {
        navigationGeneration++
        pendingNavigation = null
        requestedMemoryDestination = null
        requestedAccountDestination = null
        navigationReadOnly = null
        navigationFacts = emptyList()
        navigationReadOnlyLoading = false
    }

    /**
     * Clears the parked destination before reopening, so a request that needs login again can park
     * itself anew.
     */
    fun resumeConversationNavigation() {
        if (privacyLocked || isMinorProtectionActive() || isGuestMode) return
        val destination = pendingNavigation ?: return
        pendingNavigation = null
        openConversationDestination(destination)
    }

    fun selectUiLanguage(language: String?) {
        // A null result means no override, so the key is removed rather than stored, and a later
        // read finds it absent.
        val normalized = normalizedUiLanguage(language)
        selectedUiLanguage = normalized
        applyUiLanguageOverride(normalized)
        // Re-localizes the memory source label so a built-in name follows the newly chosen
        // language.
        memorySourceName = localizedBuiltInMemorySource(memorySourceName)
        prefs.edit().apply {
            if (normalized == null) remove("ui_language") else putString("ui_language", normalized)
        }.apply()
        accountSaveStatus = uiText("显示语言已更新。", "Display language updated.")
    }

    internal fun guestState(): GuestState = GuestState(
        guestId,
        guestRemainingReplies,
        guestDisplayName?.takeIf { it.isNotBlank() },
        guestDisplayNameLocked,
    )

    val isGuestMode: Boolean
        get() = accountMode == AccountMode.Guest

    fun acceptLegal(requiredAccepted: Boolean, improvementAccepted: Boolean) {
        // Returns early when required consent is unchecked or a submission is already running, so
        // a double tap never sends two requests.
        if (!requiredAccepted || isSubmittingLegalConsent) return
        legalConsentError = null
        // Guests and users without a token have no server record, so consent is applied locally at
        // once.
        if (isGuestMode || accountAccessToken.isBlank()) {
            applyLegalConsent(improvementAccepted)
            return
        }
        // The token and ids are copied before the launch, so the request carries the identity from
        // the moment of the tap. The token is compared again after the await.
        val requestToken = accountAccessToken
        val consentUserId = accountUserId; val consentScope = accountMemoryScope
        isSubmittingLegalConsent = true
        viewModelScope.launch {
            try {
                val recorded = runtimeClient.recordTermsConsent(
                    runtimeBaseUrl, consentUserId, consentScope,
                    requestToken, true,
                    "2026-10-01",
                    "privacy-2026-10-26", "android",
                )
                // Ignore the result if the signed-in account changed while the request ran.
                if (requestToken != accountAccessToken) return@launch
                // A false result keeps the local consent flags unset and shows the version error
                // instead.
                if (recorded) applyLegalConsent(improvementAccepted)
                else legalConsentError = uiText(
                    "当前协议版本无法确认，请检查 App 更新后重试。",
                    "Couldn't confirm this policy version. Check for an app update and try again.",
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so it propagates normally instead of showing a network
                // error.
                if (error is CancellationException) throw error
                // Required consent is only stored locally once the server has recorded it.
                if (requestToken == accountAccessToken) {
                    // The error appears only if the same account is still signed in.
                    legalConsentError = uiText(
                        "未能记录同意，请检查网络后重试。",
                        "Couldn't record consent. Check your connection and try again.",
                    )
                }
            } finally { isSubmittingLegalConsent = false }
        }
    }

    /**
     * Sets the in-memory flags and writes the matching prefs in one edit, including clearing the
     * pending policy-update flag and storing the policy version. Services start only after this,
     * and guests are moved to the chat tab.
     */
    private fun applyLegalConsent(improvementAccepted: Boolean) {
        legalRequiredAccepted = true
        legalImprovementAccepted = improvementAccepted
        legalPolicyUpdatePending = false
        prefs.edit().putBoolean("legal_required_accepted", true)
            .putBoolean("legal_improvement_accepted", improvementAccepted)
            .remove("legal_policy_update_pending")
            .putString("legal_policy_version", "2026-10-26-store-v2")
            .apply()
        startConsentedServices()
        if (accountMode == AccountMode.Guest) selectedTab = AppTab.Chat
    }

    /**
     * Saves the dismissal under auth_entry_dismissed, not only in memory.
     */
    fun dismissStandaloneAuthEntry() {
        showStandaloneAuthEntry = false; prefs.edit().putBoolean("auth_entry_dismissed", true).apply()
        if (isGuestMode) namingOnboardingVisible = !prefs.getBoolean("naming_guest_completed", false)
    }

    /**
     * Does nothing while minor protection is active. Otherwise it closes the standalone entry and
     * opens the account tab with the login section requested.
     */
    fun openStandaloneLogin() {
        if (isMinorProtectionActive()) return
        showStandaloneAuthEntry = false
        requestedAccountSection = AccountSection.AccountLogin
        selectedTab = AppTab.Account
    }

    /**
     * Same routing as openStandaloneLogin, but it requests the registration section.
     */
    fun openStandaloneRegistration() {
        if (isMinorProtectionActive()) return
        showStandaloneAuthEntry = false
        requestedAccountSection = AccountSection.RegisterAccount
        selectedTab = AppTab.Account
    }

    fun showDeveloperTools(): Boolean = accountMode == AccountMode.Admin

    fun clearRunLog() = runLogs.clear()

    /**
     * Fills in a missing memory scope from the user id for non-guest accounts. It applies only
     * when the user id is real and the scope is blank or equal to the reserved id string. Example:
     * userId " u42 " and scope "" give a stored scope of "u42".
     */
    private fun normalizeStoredAccountIdentity() {
        if (accountMode == AccountMode.Guest) return
        val userId = accountUserId.trim()
        if (userId.isBlank() || userId == "android-mvp-user") return
        val memoryScope = accountMemoryScope.trim()
        if (memoryScope.isBlank() || memoryScope == "android-mvp-user") {
            accountMemoryScope = userId
            prefs.edit().putString("account_memory_scope", userId).apply()
        }
    }

    /**
     * Checks run in order and return the first failure: lock, minor protection, consent or token;
     * then guest mode; then user id, memory scope and session id. Each of the last three must be
     * non-blank and differ from its reserved string. Normalizing first lets a blank scope be
     * filled from the user id before the scope is checked.
     */
    fun qrLoginAccountReadiness(): AccountReadiness {
        if (privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted || accountAccessToken.isBlank()) {
            return AccountReadiness(false, uiText("请先解锁并登录账号后再扫码。", "Unlock and sign in before scanning."))
        }
        if (isGuestMode) return AccountReadiness(
            false,
            uiText(
                "Guest mode cannot approve Web QR login. Create an account or sign in first.",
                "Guest mode cannot approve Web QR login. Create an account or sign in first.",
            ),
        )
        normalizeStoredAccountIdentity()
        val identity = currentAccount()
        if (identity.userId.isBlank() || identity.userId == "android-mvp-user") {
            return AccountReadiness(
                false,
                uiText(
                    "Set and save User ID before approving Web QR login.",
                    "Set and save User ID before approving Web QR login.",
                ),
            )
        }
        if (identity.memoryScope.isBlank() || identity.memoryScope == "android-mvp-user") {
            return AccountReadiness(
                false,
                uiText(
                    "Set and save Memory scope before approving Web QR login.",
                    "Set and save Memory scope before approving Web QR login.",
                ),
            )
        }
        if (identity.sessionId.isBlank() || identity.sessionId == "android-mvp-session") {
            return AccountReadiness(
                false,
                uiText(
                    "Enter and save the account password / Session ID before approving Web QR login.",
                    "Enter and save the account password / Session ID before approving Web QR login.",
                ),
            )
        }
        return AccountReadiness(true)
    }

    private fun guestQuotaEmptyMessage(): String {
        return uiText(
            "Guest free replies are used up. Create an account or sign in from Me to continue.",
            "Guest free replies are used up. Create an account or sign in from Me to continue.",
        )
    }

    /**
     * Non-guests pass unless minor protection is active. Guests always get false, an error message
     * and a switch to the account tab.
     */
    private fun ensureGuestCanSend(): Boolean {
        if (isMinorProtectionActive()) return false
        if (!isGuestMode) return true
        chatError = uiText(
            "应用市场版本需要先完成手机号验证，才能使用 AI 对话。",
            "Verify your mobile number before using AI chat in the store release.",
        )
        selectedTab = AppTab.Account
        return false
    }

    /**
     * target picks the status field that shows the message, and any unknown value falls back to
     * chatError. Signed-out and guest users are always sent to the account hub.
     */
    private fun ensureGenerationAllowed(target: String = "chat"): Boolean {
        if (isMinorProtectionActive()) return false
        if (isGuestMode || accountAccessToken.isBlank()) {
            val message = uiText("请先登录，并完成手机号验证后再使用 AI 生成服务。", "Sign in and complete mobile verification before using AI generation services.")
            chatError = message; accountSecurityMessage = message; requestedAccountSection = AccountSection.AccountHub; selectedTab = AppTab.Account
            return false
        }
        if (!runtimeAccessPolicy.phoneVerificationRequiredForGeneration) return true
        val status = accountSecurityStatus
        // Comparing with true treats a null status (not yet loaded) as not allowed.
        if (status?.aiGenerationAllowed == true) return true
        val message = uiText("完成手机号验证后可使用 AI 生成服务。", "Complete mobile verification to use AI generation services.")
        when (target) {
            "memory" -> memoryImportStatus = message
            "goal" -> overviewError = message
            "interest" -> interestCardsStatus = message
            else -> chatError = message
        }
        accountSecurityMessage = message; requestedAccountSection = AccountSection.AccountHub; selectedTab = AppTab.Account
        // Requests a fresh security status, so a later attempt can pass once verification is done.
        refreshAccountSecurity()
        return false
    }

    private fun decrementGuestReplyQuota() {
        // Does nothing for signed-in users or when no replies remain. coerceAtLeast keeps the
        // stored count from going below zero.
        if (!isGuestMode || guestRemainingReplies <= 0) return
        guestRemainingReplies = (guestRemainingReplies - 1).coerceAtLeast(0)
        prefs.edit().putInt("guest_remaining_replies", guestRemainingReplies).apply()
    }

    /**
     * A guest name can be set only once. The name and its lock flag are written in the same edit.
     */
    fun saveGuestDisplayName(value: String) {
        val clean = value.trim()
        if (!isGuestMode) {
            accountSaveStatus = uiText("Registered accounts can edit display name later in profile.", "Registered accounts can edit display name later in profile.")
            return
        }
        if (guestDisplayNameLocked) {
            accountSaveStatus = uiText("Guest display name is already set. Register to edit profile later.", "Guest display name is already set. Register to edit profile later.")
            return
        }
        if (clean.isBlank()) {
            accountSaveStatus = uiText("Display name cannot be empty.", "Display name cannot be empty.")
            return
        }
        guestDisplayName = clean
        guestDisplayNameLocked = true
        prefs.edit().putString("guest_display_name", clean).putBoolean("guest_display_name_locked", true).apply()
        accountSaveStatus = uiText("Guest display name saved. This does not enter long-term memory.", "Guest display name saved. This does not enter long-term memory.")
    }

    private fun resetQrLoginUiState() {
        // The epoch changes before the payload is cancelled, so work started under the old epoch
        // carries a value that no longer matches.
        qrAuthEpoch += 1
        cancelQrLoginPayload()
        qrLoginPayload = null
        qrLoginError = null
        qrLoginStatus = uiText(
            "Scan the Web QR code with the signed-in Android app, then approve binding.",
            "Scan the Web QR code with the signed-in Android app, then approve binding.",
        )
    }

    fun saveCompanionDisplayName(value: String) {
        if (isGuestMode) {
            // For guests the name is only kept in memory. It is trimmed, a blank value becomes the
            // localized default, and it is cut to 24 characters. Signed-in users go through
            // saveNamingPreference.
            companionDisplayName = value.trim().ifBlank { uiText("小伴", "Banivia") }.take(24)
            return
        }
        saveNamingPreference(false, value)
    }

    /**
     * The key depends on avatarOwnerKey, so each base URL and user id pair keeps its own saved
     * companion name.
     */
    private fun companionNamePreferenceKey(): String = "companion_display_name.${avatarOwnerKey(runtimeBaseUrl, accountUserId)}"

    private fun readFirstMeetingCompleted(): Boolean =
        firstMeetingState.completed(runtimeBaseUrl, accountUserId)

    fun firstMeetingUserName(): String =
        firstMeetingState.userName(runtimeBaseUrl, accountUserId)

    fun refreshChatWelcome() {
        if (isGuestMode || privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted) {
            chatWelcomeVisible = false
            return
        }
        // Takes the larger of two turn counts: user messages in the open chat, and saved sessions
        // for this owner with each messageCount halved using integer division. Example: sessions
        // of 7 and 4 messages give 3 + 2 = 5. With 2 local user messages, 5 is passed to enter.
        val localUserTurns = messages.count { it.role == "user" }
        val historicalUserTurns = chatSessions
            .filter { it.ownerKey == chatOwnerKey() }
            .sumOf { it.messageCount / 2 }
        val establishedClientTurns = maxOf(localUserTurns, historicalUserTurns)
        chatWelcomeVisible = chatWelcomeState.enter(runtimeBaseUrl, accountUserId, establishedClientTurns)
    }

    fun dismissChatWelcome() {
        // Records the dismissal in chatWelcomeState for this base URL and user, then hides the
        // welcome.
        chatWelcomeState.dismiss(runtimeBaseUrl, accountUserId)
        chatWelcomeVisible = false
    }

    fun reopenFirstMeeting() {
        if (isGuestMode || privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted) return
        // Restarts onboarding at step 1 under the same gates that refreshFirstMeeting uses.
        namingOnboardingStep = 1
        namingOnboardingVisible = true
    }

    fun refreshFirstMeeting() {
        if (isGuestMode || privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted) return
        refreshAvatarCommerce()
        // Uses companionNameGeneration, not accountDataGeneration, together with the identity and
        // base URL copied before launch.
        val identity = currentAccount(); val baseUrl = runtimeBaseUrl; val generation = companionNameGeneration
        viewModelScope.launch { refreshFirstMeeting(generation, baseUrl, identity) }
    }

    private suspend fun refreshFirstMeeting(
        generation: Long,
        base: String,
        account: AccountIdentity
    ) {
        val profile = runCatching {
            runtimeClient.avatarCommerce(
                base,
                account,
                "GET",
                "/pet-profile",
                null
            )
        }.getOrNull()
        // Discard a response that arrived after the generation, base URL or account changed.
        if (
            generation != companionNameGeneration ||
            base != runtimeBaseUrl ||
            account != currentAccount()
        ) {
            return
        }
        // Skip while a save is in flight so server data cannot overwrite it.
        if (isSavingCompanionName) {
            return
        }
        val companionName = profile
            ?.optJSONObject("profile")
            ?.optJSONObject("companion_name")
        if (
            companionName?.optString("safety_status") != "approved" ||
            companionName.optString("value").isBlank()
        ) {
            return
        }

        companionDisplayName = companionName.getString("value")
        prefs.edit()
            .putString(companionNamePreferenceKey(), companionDisplayName)
            .apply()
    }

    private fun applyNamingPreferences(value: NamingPreferences) {
        namingPreferences = value
        // A blank companion name falls back to the localized default, and the result is saved
        // under the per-owner key.
        companionDisplayName = value.companionName.ifBlank { uiText("小伴", "Banivia") }
        prefs.edit().putString(companionNamePreferenceKey(), companionDisplayName).apply()
        namingOnboardingStep = value.step
        // The starter guide appears only when naming is completed or skipped and the user has not
        // hidden it for this user id.
        showChatStarterGuide = !prefs.getBoolean("chat_starter_hidden:$accountUserId", false) &&
            value.status in setOf("completed", "skipped")
    }

    fun refreshNamingPreferences(onReady: () -> Unit = {}) {
        // The isLoadingNamingPreferences flag blocks a second load while one is running. onReady
        // is passed to the loader, so it is not called when the guard returns early.
        if (!canLoadSignedInAccountData() || isLoadingNamingPreferences) return
        val identity = currentAccount(); val baseUrl = runtimeBaseUrl; val generation = accountDataGeneration
        isLoadingNamingPreferences = true
        viewModelScope.launch { refreshNamingPreferences(generation, baseUrl, identity, onReady) }
    }

    private suspend fun refreshNamingPreferences(
        generation: Long,
        base: String,
        account: AccountIdentity,
        onReady: () -> Unit
    ) {
        val result = runCatching { runtimeClient.namingPreferences(base, account) }
        // A newer account-data load superseded this one; leave its loading flag alone.
        if (generation != accountDataGeneration) {
            return
        }
        isLoadingNamingPreferences = false
        if (base != runtimeBaseUrl || !canLoadSignedInAccountData()) {
            return
        }
        result.onSuccess { preferences ->
            applyNamingPreferences(preferences)
            val firstMeetingCompleted = firstMeetingState.completed(runtimeBaseUrl, accountUserId)
            // Naming was skipped locally or the first meeting is already done
            val namingSkipped = prefs.getBoolean("naming_skipped:$accountUserId", false) ||
                firstMeetingCompleted
            namingOnboardingVisible = shouldShowNamingOnboarding(preferences, namingSkipped)
            // Tell the server about a local skip unless it already records completed or skipped.
            if (namingSkipped && preferences.eligible && preferences.status !in setOf("completed", "skipped")) {
                val skippedPayload = JSONObject()
                    .put("onboarding", JSONObject().put("status", "skipped").put("step", 2))
                saveNamingUpdate(skippedPayload, false)
            }
        }
        result.onFailure {
            namingOnboardingVisible = false
        }
        // Runs on both success and failure, but not after an early return above.
        onReady()
    }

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
        if (selectedTab != AppTab.Chat) return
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
        if (selectedTab != AppTab.Chat) return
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

    /**
     * Unknown records the state and returns before touching the store, so an undetermined signal
     * never toggles protection; Inactive and Unsupported both count as disabled.
     */
    internal fun applySystemMinorProtection(state: SystemMinorProtectionState) {
        systemMinorProtectionState = state
        val systemEnabled = when (state) {
            SystemMinorProtectionState.Active -> true
            SystemMinorProtectionState.Inactive,
            SystemMinorProtectionState.Unsupported,
            -> false
            SystemMinorProtectionState.Unknown -> return
        }
        // Read before the store update so an on-to-off or off-to-on transition can be detected.
        val wasEnabled = isMinorProtectionActive()
        // If the store reports no change, nothing else happens.
        if (!minorProtectionStore.updateSystemEnabled(systemEnabled)) {
            return
        }
        minorProtectionEnabled = minorProtectionStore.enabled
        // On-to-off runs the same reload sequence as exitMinorProtection, inside a coroutine.
        if (wasEnabled && !minorProtectionEnabled) {
            viewModelScope.launch {
                selectedTab = AppTab.Account
                resetAccountScopedUiState()
                normalizeStoredAccountIdentity()
                loadChatSessionsForCurrentOwner()
                startVerificationCountdownTicker()
                startConsentedServices()
            }
            return
        }
        // Only off-to-on reaches the teardown below: wasEnabled false and now true continues,
        // while true-to-true or false-to-false returns here.
        if (wasEnabled || !minorProtectionEnabled) return

        conversationInteractions.clear()
        memoryFactSharing.clear()
        protectionGeneration += 1
        accountDataGeneration += 1
        // cancelChildren stops running sends and loads but leaves both scopes usable for later
        // launches.
        sendScope.coroutineContext.cancelChildren()
        viewModelScope.coroutineContext.cancelChildren()
        consentedServicesStarted = false
        pendingConfirmation = null
        pendingInput = ""
        runtimeStatusText = null
        runtimeStreamPreview = null
        isSending = false
        isConfirming = false
        wechatPayLaunchRequest = null
        resetQrLoginUiState()
        requestedAccountSection = null
        // Launched after the cancelChildren calls above, so this job is not itself cancelled.
        viewModelScope.launch(Dispatchers.IO) {
            runtimeClient.cancelInFlight()
        }
        WorkManager.getInstance(appContext).apply {
            cancelUniqueWork("avatar-reminder-background-sync")
            cancelUniqueWork("avatar-background-sync-opt-in")
            cancelUniqueWork("avatar-reminder-background-sync-now")
        }
        // runCatching keeps a notification failure from aborting the teardown.
        runCatching { NotificationManagerCompat.from(appContext).cancelAll() }
    }

    fun minorProtectionCooldownSeconds(): Long = minorProtectionStore.cooldownSeconds()

    /**
     * Returns error text on failure or null on success. NonCancellable lets the teardown finish
     * even though it cancels viewModelScope children, which may include the caller's own
     * coroutine.
     */
    suspend fun enableMinorProtection(pin: String, confirmation: String): String? =
        withContext(NonCancellable) {
            // Validation runs on the IO dispatcher; a non-null result is returned unchanged and no
            // state is touched.
            val failure = withContext(Dispatchers.IO) {
                enableMinorProtectionError(pin, confirmation)
            }
            if (failure != null) return@withContext failure
            minorProtectionEnabled = true
            conversationInteractions.clear()
            memoryFactSharing.clear()
            protectionGeneration += 1
            accountDataGeneration += 1
            sendScope.coroutineContext.cancelChildren()
            viewModelScope.coroutineContext.cancelChildren()
            consentedServicesStarted = false
            pendingConfirmation = null
            deferredLocationPermissionText = null
            deferredLocationPermissionPrefix = null
            pendingInput = ""
            runtimeStatusText = null
            runtimeStreamPreview = null
            isSending = false
            isConfirming = false
            wechatPayLaunchRequest = null
            resetQrLoginUiState()
            requestedAccountSection = null
            chatInputFocused = false
            chatStickerSheetOpen = false
            openRememberMessageId = null
            WorkManager.getInstance(appContext).apply {
                cancelUniqueWork("avatar-reminder-background-sync")
                cancelUniqueWork("avatar-background-sync-opt-in")
                cancelUniqueWork("avatar-reminder-background-sync-now")
            }
            runCatching { NotificationManagerCompat.from(appContext).cancelAll() }
            // The follow-up runs only after the in-memory teardown has completed.
            withContext(Dispatchers.IO) { cancelInFlightForMinorProtection() }
            null
        }

    /**
     * Same return contract. On success it reloads in order: tab, account UI reset, identity
     * normalization, sessions, countdown ticker, then consented services, whose one-shot block
     * runs again because consentedServicesStarted was cleared.
     */
    suspend fun exitMinorProtection(pin: String): String? =
        withContext(NonCancellable) {
            val failure = withContext(Dispatchers.IO) { exitMinorProtectionError(pin) }
            if (failure != null) return@withContext failure
            minorProtectionEnabled = false
            selectedTab = AppTab.Account
            resetAccountScopedUiState()
            normalizeStoredAccountIdentity()
            loadChatSessionsForCurrentOwner()
            startVerificationCountdownTicker()
            startConsentedServices()
            null
        }

    /**
     * No-op while the lock is disabled. Only sendScope children are cancelled here; viewModelScope
     * work and accountDataGeneration are left alone.
     */
    fun lockPrivacyNow() {
        if (!privacyLockStore.enabled) return
        resetQrLoginUiState()
        // Drop volatile interaction state before the lock screen takes over.
        conversationInteractions.clear()
        memoryFactSharing.clear()
        cancelAccountPreferenceWrites()
        cancelConversationNavigation()
        protectionGeneration += 1
        sendScope.coroutineContext.cancelChildren()
        isSending = false
        runtimeStatusText = null
        runtimeStreamPreview = null
        privacyLocked = true
        // Cleared so the lock screen may try its automatic prompt again.
        privacyLockAutoPromptAttempted = false
    }

    fun onPrivacyLockAppPaused() {
        // The scanner pauses whether or not the lock is enabled.
        pauseQrScanner()
        if (!privacyLockStore.enabled) return
        privacyLockPausedAtElapsedMs = SystemClock.elapsedRealtime()
    }

    fun onPrivacyLockAppResumed() {
        if (privacyLockStore.enabled) {
            val pausedAt = privacyLockPausedAtElapsedMs
            privacyLockPausedAtElapsedMs = -1L
            // Example: grace 30 s, paused at 100000 ms, resumed at 131000 ms gives elapsed 31000 >
            // 30000, so it locks; exactly 30000 does not. With no recorded pause, elapsed is 0.
            val elapsed = if (pausedAt >= 0L) SystemClock.elapsedRealtime() - pausedAt else 0L
            val graceMs = privacyLockStore.graceSeconds * 1_000L
            if (pausedAt >= 0L && !privacyLocked && elapsed > graceMs) lockPrivacyNow()
        }
        // QR scanning resumes on every resume, locked or not.
        qrScanFlow.resume(qrScanOwner(), qrScanAllowed())
        publishQrScanState()
        val now = SystemClock.elapsedRealtime()
        // Throttled to one refresh per 60 s: last at 200000 and now 250000 gives 50000 < 60000, so
        // it is skipped.
        if (!privacyLocked &&
            !isGuestMode &&
            !isMinorProtectionActive() &&
            legalRequiredAccepted &&
            (lastAvatarForegroundRefresh == 0L ||
                now - lastAvatarForegroundRefresh >= 60_000L)) {
            lastAvatarForegroundRefresh = now
            refreshAvatarCommerce()
        }
    }

    fun onPrivacyLockVerified() {
        privacyLocked = false
        privacyLockAutoPromptAttempted = false
        // canLoadSignedInAccountData blocks the signed-in refresh while privacyLocked is true, so
        // it runs here when namingPreferences is still null.
        if (namingPreferences == null) refreshSignedInAccountAfterEntry()
        refreshFirstMeeting()
        resumeConversationNavigation()
    }

    /**
     * The store decides; the mirrored value changes only when it accepts. Disabling also clears
     * any current lock.
     */
    fun trySetPrivacyLockEnabled(value: Boolean): Boolean {
        if (!privacyLockStore.setEnabled(value)) return false
        privacyLockEnabled = value
        if (!value) {
            privacyLocked = false
            privacyLockAutoPromptAttempted = false
        }
        return true
    }

    /**
     * The mirrored grace value changes only when the store accepts it.
     */
    fun trySetPrivacyLockGraceSeconds(value: Int): Boolean {
        if (!privacyLockStore.setGraceSeconds(value)) return false
        privacyLockGraceSeconds = value
        return true
    }

    override fun onCleared() {
        // sendScope belongs to this class and is cancelled outright here, unlike the
        // cancelChildren calls elsewhere.
        sendScope.cancel()
        runtimeClient.cancelInFlight()
        super.onCleared()
    }

    /**
     * The guarded block runs once per start cycle, but refreshSignedInAccountAfterEntry runs on
     * every call that passes the first check.
     */
    fun startConsentedServices() {
        if (isMinorProtectionActive() || !legalRequiredAccepted) return
        if (!consentedServicesStarted) {
            consentedServicesStarted = true
            // Warns when a non-guest account has no token and its session id differs from the
            // literal "android-mvp-session".
            if (accountMode != AccountMode.Guest &&
                accountAccessToken.isBlank() &&
                accountSessionId != "android-mvp-session"
            ) {
                accountSaveStatus = uiText(
                        zh = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u767b\u5f55\u3002",
                        en = "Your sign-in session is unavailable. Enter your password to sign in again.",
                    )
            }
            refreshNotificationPermissionStatus()
            refreshHealth()
            refreshAccessPolicy()
            checkAppUpdateIfDue()
        }
        refreshSignedInAccountAfterEntry()
    }

    /**
     * All five conditions must hold.
     */
    private fun canLoadSignedInAccountData(): Boolean =
        !isGuestMode &&
            accountAccessToken.isNotBlank() &&
            legalRequiredAccepted &&
            !privacyLocked &&
            !isMinorProtectionActive()

    private fun refreshSignedInAccountAfterEntry() {
        if (!canLoadSignedInAccountData()) return
        syncAccountDataAfterStartup()
        refreshAccountSecurity()
        refreshAccountProfile()
        refreshProfileEntitlement()
    }

    private fun syncAccountDataAfterStartup() {
        // The refreshes are passed as the lambda to refreshNamingPreferences rather than called
        // directly, so that method decides when they run.
        refreshNamingPreferences {
            scheduleBackgroundSyncIfEnabled()
            loadChatSessionsForCurrentOwner()
            refreshCompanionState()
            refreshOverview()
            refreshEngagement()
            refreshAvatarCommerce()
        }
    }

    fun saveRuntimeUrl(value: String) {
        val nextUrl = value.trim().trimEnd('/')
        if (nextUrl.isBlank()) {
            runtimeSaveStatus = uiText("Service address cannot be empty.", "Service address cannot be empty.")
            return
        }
        if (!nextUrl.startsWith("https://", ignoreCase = true)) {
            runtimeSaveStatus = uiText(
                    zh = "正式版本只允许使用 HTTPS 服务地址。",
                    en = "Release builds require an HTTPS Service URL.",
                )
            return
        }

        resetQrLoginUiState()
        runtimeBaseUrl = nextUrl
        smsAuthCodeSentTo = null
        companionNameGeneration += 1
        bindAvatarCommerce()
        // Clear the previous endpoint's volatile interaction state before the
        // new endpoint receives any prompt.
        conversationInteractions.clear()
        memoryFactSharing.clear()
        protectionGeneration += 1
        sendScope.coroutineContext.cancelChildren()
        isSending = false
        runtimeStatusText = null
        runtimeStreamPreview = null
        runtimeAccessPolicy = RuntimeAccessPolicy()
        // apply writes asynchronously; the in-memory runtimeBaseUrl is already updated.
        prefs.edit().putString("runtime_base_url", nextUrl).apply()
        runtimeSaveStatus = if (nextUrl.contains("127.0.0.1") || nextUrl.contains("localhost")) {
                uiText(
                    zh = "Saved, but a physical phone cannot reach Mac service through 127.0.0.1 or localhost.",
                    en = "Saved, but a physical phone cannot reach Mac service through 127.0.0.1 or localhost.",
                )
            } else {
                uiText(
                    zh = "Saved: $nextUrl. Checking connection.",
                    en = "Saved: $nextUrl. Checking connection.",
                )
            }
        // These refreshes run against the newly saved runtimeBaseUrl.
        refreshHealth()
        refreshAccessPolicy()
        refreshCompanionState()
        refreshOverview()
    }

    fun selectTheme(theme: AppUiTheme) {
        selectedTheme = theme
        // Theme choice is kept in device preferences.
        prefs.edit()
            .putString("ui_theme", theme.key)
            .putString("ui_theme_set", if (theme.isTech) "tech" else "legacy")
            .apply()
    }

    /**
     * Passes the store's result straight through. No view-model state changes here.
     */
    fun enableMinorProtectionError(pin: String, confirmation: String): String? =
        minorProtectionStore.enable(pin, confirmation)

    /**
     * Passes the store's result straight through. No view-model state changes here.
     */
    fun exitMinorProtectionError(pin: String): String? =
        minorProtectionStore.disable(pin)

    /**
     * Delegates entirely to runtimeClient. No view-model state changes here.
     */
    private fun cancelInFlightForMinorProtection() {
        runtimeClient.cancelInFlight()
    }

    /**
     * The flag key includes accountUserId, so the guide is hidden only for this account.
     */
    fun dismissChatStarterGuide() {
        showChatStarterGuide = false
        prefs.edit().putBoolean("chat_starter_hidden:$accountUserId", true).apply()
    }

    /**
     * Ignored while a save is in flight, so the step cannot change under a pending request.
     */
    fun namingBack() {
        if (isSavingNamingPreferences) return
        namingOnboardingStep = 1
        namingError = null
    }

    /**
     * Step 1 holds the user's preferred name and step 2 the companion's; the flow finishes on step
     * 2 or when skipAll is set.
     */
    fun continueNaming(
        value: String,
        skip: Boolean = false,
        skipAll: Boolean = false
    ) {
        if (isSavingNamingPreferences) return
        val finishing = skipAll || namingOnboardingStep == 2
        // Guest path: names are saved locally, and the step 1 name is saved only while the guest
        // display name is not locked.
        if (isGuestMode) {
            if (!skip && !skipAll && value.isNotBlank()) {
                if (namingOnboardingStep == 1 && !guestDisplayNameLocked) {
                    saveGuestDisplayName(value)
                } else if (namingOnboardingStep == 2) {
                    saveCompanionDisplayName(value)
                }
            }
            if (finishing) {
                namingOnboardingVisible = false
                prefs.edit().putBoolean("naming_guest_completed", true).apply()
                selectedTab = AppTab.Chat
            } else {
                namingOnboardingStep = 2
            }
            return
        }
        val body = JSONObject()
        // Comparing with the stored name avoids resending it; for example, a stored "Ann" and the
        // input " Ann " trim to the same value, so only the onboarding block is sent.
        val current = if (namingOnboardingStep == 1) namingPreferences?.preferredName.orEmpty() else namingPreferences?.companionName.orEmpty()
        if (!skip && !skipAll && value.isNotBlank() && value.trim() != current) {
            body.put(if (namingOnboardingStep == 1) "preferred_name" else "companion_name", value.trim())
        }
        // The status is "skipped" for skipAll, "completed" when finishing on step 2, and otherwise
        // "in_progress"; step is always 2.
        body.put(
            "onboarding",
            JSONObject()
                .put("status", if (finishing) if (skipAll) "skipped" else "completed" else "in_progress")
                .put("step", 2)
        )
        saveNamingUpdate(body, finishing)
    }

    /**
     * In guest mode both names are saved locally, then continueNaming with skipAll closes
     * onboarding and marks the guest flow complete.
     */
    fun finishFirstMeeting(userName: String, companionName: String) {
        if (isSavingNamingPreferences) return
        if (isGuestMode) {
            if (userName.isNotBlank() && !guestDisplayNameLocked) saveGuestDisplayName(userName)
            if (companionName.isNotBlank()) saveCompanionDisplayName(companionName)
            continueNaming(value = "", skipAll = true)
            return
        }
        val body = JSONObject()
        // Names here are compared and sent as given, without trimming.
        if (userName.isNotBlank() && userName != namingPreferences?.preferredName) {
            body.put("preferred_name", userName)
        }
        if (companionName.isNotBlank() && companionName != namingPreferences?.companionName) {
            body.put("companion_name", companionName)
        }
        body.put("onboarding", JSONObject().put("status", "completed").put("step", 2))
        saveNamingUpdate(body, finishOnboarding = true)
    }

    /**
     * Edits a single name outside onboarding; the body carries no onboarding block.
     */
    fun saveNamingPreference(userName: Boolean, value: String) {
        if (isGuestMode || value.isBlank() || isSavingNamingPreferences) return
        val body = JSONObject()
            .put(if (userName) "preferred_name" else "companion_name", value.trim())
        saveNamingUpdate(body, finishOnboarding = false)
    }

    private fun saveNamingUpdate(
        update: JSONObject,
        finishOnboarding: Boolean
    ) {
        // Returns silently in these states, with no error shown.
        if (isGuestMode || privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted) return
        val current = namingPreferences
        // Without loaded preferences there is no version for expected_version, so the method
        // reports an error and starts a reload instead of saving.
        if (current == null) {
            namingError = uiText("尚未读取称呼设置，请刷新后重试。", "Load your names first, then try again.")
            accountSaveStatus = namingError.orEmpty()
            refreshNamingPreferences()
            return
        }
        val payload = update.toString()
        if (namingOperationPayload != payload) {
            namingOperationPayload = payload
            namingOperationId = UUID.randomUUID().toString()
        }
        // Rebuilt from the payload string, so adding the version and operation fields leaves the
        // caller's update object unchanged.
        val body = JSONObject(payload)
            .put("expected_version", current.version)
            .put("operation_id", namingOperationId)
        val account = currentAccount()
        val accountGeneration = accountDataGeneration
        companionNameGeneration += 1L
        isSavingNamingPreferences = true
        namingError = null
        viewModelScope.launch {
            saveNamingUpdate(accountGeneration, account, body, finishOnboarding, update)
        }
    }

    /** Saves naming preferences, finishes onboarding only after a successful save, and refreshes the overview. */
    private suspend fun saveNamingUpdate(
        generation: Long,
        account: AccountIdentity,
        body: JSONObject,
        finishOnboarding: Boolean,
        update: JSONObject
    ) {
        // Save failures are caught here and handled in onFailure rather than thrown to the caller.
        runCatching {
            runtimeClient.saveNamingPreferences(runtimeBaseUrl, account, body)
        }.onSuccess { savedPreferences ->
            if (generation == accountDataGeneration) {
                applyNamingPreferences(savedPreferences)
                if (finishOnboarding) {
                    firstMeetingState.finishWithName(
                        runtimeBaseUrl,
                        accountUserId,
                        savedPreferences.preferredName
                    )
                    firstMeetingCompleted = true
                }
                // Once the runtime reports the naming as completed or skipped, the local skip marker
                // is no longer needed.
                if (savedPreferences.status in setOf("completed", "skipped")) {
                    prefs.edit().remove("naming_skipped:$accountUserId").apply()
                }
                namingOperationPayload = null
                namingOperationId = null
                accountSaveStatus = uiText("称呼已保存，可在记忆资产中修改。", "Name saved. Edit it in Memory Bank anytime.")
                if (finishOnboarding) {
                    namingOnboardingVisible = false
                    selectedTab = AppTab.Chat
                    requestedAccountSection = null
                    resumeConversationNavigation()
                    // The welcome message is best-effort: if it fails, navigation and the refresh
                    // still go ahead.
                    runCatching {
                        runtimeClient.ensureFirstWelcome(
                            runtimeBaseUrl,
                            account,
                            activeChatSessionId ?: account.sessionId,
                            savedPreferences.preferredName,
                            uiText("zh", "en") == "en"
                        )
                    }
                    // Checked again because ensureFirstWelcome suspended and the account may have
                    // changed meanwhile.
                    if (generation == accountDataGeneration) {
                        syncActiveChatSessionWithRuntime()
                        if (messages.isEmpty()) {
                            restoreRecentChatSessionsFromRuntimeIfNeeded(chatOwnerKey())
                        }
                        refreshOverview()
                    }
                } else {
                    refreshOverview()
                }
            }
        }.onFailure { rawError ->
            if (generation != accountDataGeneration) return@onFailure
            // On a conflict, the latest preferences are reloaded and the pending operation is cleared.
            // Other failures keep the operation set.
            if (rawError.message.orEmpty().contains("naming_preferences_conflict")) {
                namingError = uiText("称呼已在其他页面更新，请核对输入后重新保存。", "Your names changed elsewhere. Review your input and save again.")
                runCatching {
                    runtimeClient.namingPreferences(runtimeBaseUrl, account)
                }.onSuccess { latest ->
                    if (generation == accountDataGeneration) {
                        namingPreferences = latest
                        companionDisplayName = latest.companionName
                    }
                }
                namingOperationPayload = null
                namingOperationId = null
            } else {
                namingError = uiText("未能保存，请检查网络或修改称呼后重试。", "Could not save. Check your connection or edit the name, then retry.")
            }
            // A skipped onboarding is still closed locally even though the save failed.
            if (update.optJSONObject("onboarding")?.optString("status") == "skipped") {
                firstMeetingState.finish(runtimeBaseUrl, accountUserId)
                prefs.edit().putBoolean("naming_skipped:$accountUserId", true).apply()
                namingOnboardingVisible = false
                showChatStarterGuide = true
                selectedTab = AppTab.Chat
                requestedAccountSection = null
            }
            accountSaveStatus = namingError.orEmpty()
        }
        // Only the current generation clears the flag, so a stale run cannot reset a newer save.
        if (generation == accountDataGeneration) isSavingNamingPreferences = false
    }

    fun dismissAppUpdatePrompt() {
        // Forced updates are never recorded as dismissed, so their prompt can return later.
        latestAndroidRelease?.takeIf { !it.forceUpdate }?.let { release ->
            prefs.edit().putInt("app_update_dismissed_version_code", release.versionCode).apply()
        }
        showAppUpdatePrompt = false
    }

    fun markAppUpdatePromptOpened() {
        showAppUpdatePrompt = false
    }

    fun checkAppUpdate(
        showPrompt: Boolean = false,
        automatic: Boolean = false
    ) {
        if (isCheckingAppUpdate) return
        isCheckingAppUpdate = true
        appUpdateStatus = uiText("正在检查最新版本...", "Checking for updates...")
        viewModelScope.launch {
            runCatching { runtimeClient.latestAndroidRelease(runtimeBaseUrl) }
                .onSuccess { release ->
                    val valid = release.ok && release.versionCode > 0 && release.versionName.isNotBlank()
                    // A release counts as valid only with ok set, a positive versionCode and a
                    // non-blank versionName; otherwise the stored release is cleared.
                    latestAndroidRelease = if (valid) release else null
                    // Only automatic checks that returned a valid release record the time of the
                    // check.
                    if (automatic && valid) {
                        prefs.edit().putLong("app_update_last_check_at", System.currentTimeMillis()).apply()
                    }
                    // 100 / V0.6.0 is the version of this build
                    val newer = valid && release.versionCode > 100
                    val dismissed = prefs.getInt("app_update_dismissed_version_code", 0)
                    if (!newer) {
                        showAppUpdatePrompt = false
                    } else if (showPrompt && (release.forceUpdate || release.versionCode != dismissed)) {
                        showAppUpdatePrompt = true
                    }
                    // The first matching branch wins: a newer release, one equal to 100, a valid
                    // but lower one, and finally an invalid manifest.
                    appUpdateStatus = when {
                        newer -> uiText(
                            "发现新版本 V${release.versionName}，请在应用商店内更新。",
                            "New version V${release.versionName} is available. Please update from your app store."
                        )
                        newer -> uiText(
                            "发现新版本 V${release.versionName}，可在应用内查看并下载。",
                            "New version V${release.versionName} is available to review and download."
                        )
                        valid && release.versionCode == 100 -> uiText(
                            "当前已是最新版本 V0.6.0。",
                            "You are on the latest version V0.6.0."
                        )
                        valid -> uiText(
                            "当前版本 V0.6.0 高于发布清单版本。",
                            "Current version is newer than the release manifest."
                        )
                        else -> uiText("已连接服务，但未读取到有效版本信息。", "Connected, but no valid release version was found.")
                    }
                }
                .onFailure { error ->
                    latestAndroidRelease = null
                    // Falls back to a generic hint when the error has no message.
                    appUpdateStatus = uiText(
                        "检查更新失败：${error.message ?: "请稍后重试"}",
                        "Update check failed: ${error.message ?: "try again later"}"
                    )
                }
            // Runs after either outcome, because runCatching absorbs the failure.
            isCheckingAppUpdate = false
        }
    }

    /**
     * Returns true only when every rule passes; the first failing rule sets accountSaveStatus and
     * the rest are skipped, so the rules' order decides which message is shown.
     */
    private fun validateRegistrationFields(
        identifier: String,
        password: String,
        confirmPassword: String,
        inviteCode: String
    ): Boolean {
        val cleanIdentifier = identifier.trim()
        val cleanInviteCode = inviteCode.trim()
        when {
            cleanIdentifier.isBlank() -> accountSaveStatus = uiText("请填写用户名。", "Enter a username.")
            // The pattern fixes the first character and a total length of 3 to 32; "ab" fails
            // here, while "12345" passes and is caught by the digits-only rule next.
            cleanIdentifier.length !in 3..32 || !Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,31}$").matches(cleanIdentifier) ->
                accountSaveStatus = uiText(
                    "用户名需为 3-32 位，以字母或数字开头，仅支持字母、数字、._:-。",
                    "Username must be 3-32 chars, start with a letter or number, and only use letters, numbers, . _ : -."
                )
            cleanIdentifier.matches(Regex("^[0-9]+$")) ->
                accountSaveStatus = uiText(
                    "用户名不能全部为数字；手机号请使用手机号注册。",
                    "A username cannot contain digits only. Use phone registration for a mobile number."
                )
            cleanInviteCode.isBlank() -> accountSaveStatus = uiText("请输入内测邀请码。", "Enter the beta invite code.")
            // Length counts characters, and any whitespace, including tabs, rejects the password.
            password.length < 8 || password.any(Char::isWhitespace) ->
                accountSaveStatus = uiText(
                    "密码至少 8 个字符，不能包含空格；不要求字母和数字组合。",
                    "Password must be at least 8 characters and contain no spaces; letters and digits are not both required."
                )
            password != confirmPassword ->
                accountSaveStatus = uiText("两次输入的密码不一致。", "The two passwords do not match.")
            else -> return true
        }
        return false
    }

    /**
     * Rounds up to whole seconds: a deadline 1,500 ms ahead gives (1500 + 999) / 1000 = 2, past
     * deadlines clamp to 0, and an unknown key gives 0.
     */
    fun verificationCountdownSeconds(key: String): Int =
        verificationDeadlines[key]?.let { deadline ->
            ((deadline - verificationCountdownNow + 999L) / 1000L).toInt().coerceAtLeast(0)
        } ?: 0

    fun verificationCountdownLabel(key: String, defaultLabel: String): String =
        verificationCountdownText(verificationCountdownSeconds(key), defaultLabel)

    private fun startVerificationCountdown(key: String, seconds: Int) {
        // Clamped to between 1 second and 1 day, so 0 becomes 1 and 100000 becomes 86400.
        val bounded = seconds.coerceIn(1, 86_400)
        val deadline = System.currentTimeMillis() + bounded * 1000L
        // The map is replaced with a new one rather than mutated, and the deadline is also saved
        // in prefs under a key-specific name.
        verificationDeadlines = verificationDeadlines + (key to deadline)
        prefs.edit().putLong("verification_deadline_$key", deadline).apply()
        // Refreshing now before starting the ticker makes the first label show the full count.
        verificationCountdownNow = System.currentTimeMillis()
        startVerificationCountdownTicker()
    }

    /**
     * Does nothing if a ticker is already running or no deadline lies in the future. Each second
     * it sets verificationCountdownNow to the current time, then removes deadlines at or before
     * now from both preferences and the in-memory map. For example, a single "auth_sms" deadline
     * 30 s ahead ticks about 30 times, is then removed, and the loop ends.
     */
    private fun startVerificationCountdownTicker() {
        if (verificationCountdownTicker?.isActive == true) return
        if (verificationDeadlines.values.none { it > System.currentTimeMillis() }) return
        verificationCountdownTicker = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val now = System.currentTimeMillis()
                verificationCountdownNow = now
                val expired = verificationDeadlines.filterValues { it <= now }.keys
                if (expired.isNotEmpty()) {
                    val editor = prefs.edit()
                    expired.forEach { key -> editor.remove("verification_deadline_$key") }
                    editor.apply()
                    verificationDeadlines = verificationDeadlines - expired
                }
                // Returning ends the coroutine, so the job becomes inactive and a later call can
                // start a fresh ticker.
                if (verificationDeadlines.isEmpty()) return@launch
            }
        }
    }

    /**
     * Stored values that are not numbers are skipped. Entries whose deadline has already passed
     * are deleted from preferences and left out of the result, so only future deadlines come back.
     * For example, a stored deadline of 1000 read when the clock is 2000 is removed.
     */
    private fun readStoredVerificationDeadlines(): Map<String, Long> {
        val allEntries = prefs.all
        val stored = allEntries
            .filterKeys { it.startsWith("verification_deadline_") }
            .mapNotNull { (key, value) ->
                val name = key.removePrefix("verification_deadline_")
                (value as? Number)?.toLong()?.let { name to it }
            }
            .toMap()
        val active = stored.filterValues { it > System.currentTimeMillis() }
        val expired = stored.keys - active.keys
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            expired.forEach { key -> editor.remove("verification_deadline_$key") }
            editor.apply()
        }
        return active
    }

    /**
     * Callers must pass a number and consent. The request is blocked while minor protection is
     * active, while any sign-in step is busy, or while the "auth_sms" cooldown is still running.
     */
    fun requestSmsAuthenticationCode(phone: String, termsAccepted: Boolean) {
        if (isMinorProtectionActive()) return
        val normalized = phone.trim()
        // The number must be exactly 11 digits, start with 1 and have 3–9 as its second digit.
        // 13812345678 passes; 12812345678 fails.
        if (!normalized.matches(Regex("^1[3-9]\\d{9}$"))) {
            accountSaveStatus = uiText(
                "请输入正确的 11 位中国大陆手机号。",
                "Enter a valid 11-digit mainland China mobile number."
            )
            return
        }
        if (!termsAccepted) {
            accountSaveStatus = uiText(
                "请先阅读并同意相关协议后再注册或登录。",
                "Accept the terms before continuing."
            )
            return
        }
        // This busy check is the same one confirmSmsAuthenticationCode uses, so a send and a
        // confirm never overlap.
        if (isRequestingRegistrationCode || isLoggingInAccount || isRegisteringAccount) return
        if (verificationCountdownSeconds("auth_sms") > 0) return
        isRequestingRegistrationCode = true
        // Captured now so that a reply arriving after the base URL changes is ignored instead of
        // updating state for another server.
        val requestedBaseUrl = runtimeBaseUrl
        accountSaveStatus = uiText("正在发送短信验证码...", "Sending SMS verification code...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestSmsAuthCode(
                    baseUrl = requestedBaseUrl,
                    phone = normalized,
                    androidDeviceId = stableAndroidDeviceId(),
                    androidDeviceName = androidDeviceName()
                )
            }.onSuccess { result ->
                if (requestedBaseUrl == runtimeBaseUrl && isGuestMode) {
                    // Records which number the code went to and starts the resend cooldown for the
                    // number of seconds the server returned.
                    smsAuthCodeSentTo = normalized
                    startVerificationCountdown("auth_sms", result.resendAfterSeconds)
                    accountSaveStatus =
                        if (result.value == "registration") {
                            uiText(
                                "验证码已发送，验证后将创建账号。",
                                "Code sent. Verification will create your account."
                            )
                        } else {
                            uiText(
                                "验证码已发送，验证后将登录账号。",
                                "Code sent. Verification will sign you in."
                            )
                        }
                }
            }.onFailure { failure ->
                if (requestedBaseUrl == runtimeBaseUrl && isGuestMode) {
                    // A positive value means the server is throttling. The same "auth_sms"
                    // cooldown starts, so the send button stays locked for that long.
                    val seconds = verificationThrottleSeconds(failure)
                    if (seconds > 0) startVerificationCountdown("auth_sms", seconds)
                    accountSaveStatus =
                        if (seconds > 0) {
                            verificationThrottleMessage(failure)
                        } else if (failure.message?.contains("sms_send_failed") == true) {
                            uiText(
                                "短信发送失败，请稍后重试。",
                                "SMS delivery failed. Try again later."
                            )
                        } else {
                            uiText(
                                "验证码发送失败：${failure.message ?: "请稍后重试"}",
                                "Could not send code: ${failure.message ?: "try again later"}"
                            )
                        }
                }
            }
            // Reset on every outcome, including discarded ones, so the busy guard cannot stick.
            isRequestingRegistrationCode = false
        }
    }

    /**
     * Requires a valid number and a six-digit code such as "042917". On success, the returned
     * account is saved only if the server, the protection generation and the minor-protection
     * state all still match what they were at launch.
     */
    fun confirmSmsAuthenticationCode(phone: String, code: String, termsAccepted: Boolean) {
        if (isMinorProtectionActive()) return
        val normalizedPhone = phone.trim()
        val normalizedCode = code.trim()
        if (!normalizedPhone.matches(Regex("^1[3-9]\\d{9}$")) ||
            !normalizedCode.matches(Regex("^\\d{6}$"))
        ) {
            accountSaveStatus = uiText(
                "请输入正确的手机号和 6 位验证码。",
                "Enter a valid mobile number and 6-digit code."
            )
            return
        }
        if (!termsAccepted) {
            accountSaveStatus = uiText(
                "请先阅读并同意相关协议后再注册或登录。",
                "Accept the terms before continuing."
            )
            return
        }
        if (isRegisteringAccount || isLoggingInAccount || isRequestingRegistrationCode) return
        val requestedBaseUrl = runtimeBaseUrl
        // Compared again after the network call. If the generation changed in the meantime, both
        // success and failure results are discarded.
        val requestedProtectionGeneration = protectionGeneration
        isRegisteringAccount = true
        accountSaveStatus = uiText("正在验证并登录...", "Verifying and signing in...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmSmsAuthCode(
                    baseUrl = requestedBaseUrl,
                    phone = normalizedPhone,
                    code = normalizedCode,
                    androidDeviceId = stableAndroidDeviceId(),
                    androidDeviceName = androidDeviceName(),
                    termsAccepted = termsAccepted
                )
            }.onSuccess { account ->
                if (requestedBaseUrl == runtimeBaseUrl &&
                    requestedProtectionGeneration == protectionGeneration &&
                    !isMinorProtectionActive()
                ) {
                    // Persists the session and consent flags returned by the server. This is the
                    // only place in this flow that signs the user in.
                    saveAccountIdentity(
                        userId = account.userId,
                        memoryScope = account.memoryScope,
                        sessionId = account.sessionId,
                        accessToken = account.accessToken,
                        policyUpdateRequired = account.policyUpdateRequired,
                        loginConsentRecorded = account.loginConsentRecorded
                    )
                    accountSaveStatus = uiText(
                        "手机号验证完成，已登录账号。",
                        "Mobile verification complete. You are signed in."
                    )
                }
            }.onFailure { failure ->
                if (requestedBaseUrl == runtimeBaseUrl &&
                    requestedProtectionGeneration == protectionGeneration
                ) {
                    // Known server error codes map to specific messages. Any other failure shows
                    // its raw message, or a retry hint if there is no message.
                    accountSaveStatus = when (failure.message) {
                        "verification_code_expired" -> uiText(
                            "验证码已过期，请重新获取。",
                            "The verification code expired. Request a new one."
                        )
                        "invalid_verification_code" -> uiText(
                            "验证码不正确。",
                            "The verification code is incorrect."
                        )
                        "verification_attempts_exceeded" -> uiText(
                            "验证码尝试次数过多，请重新获取。",
                            "Too many attempts. Request a new code."
                        )
                        "registration_consent_required" -> uiText(
                            "请先阅读并同意相关协议后再注册或登录。",
                            "Accept the terms before continuing."
                        )
                        else -> uiText(
                            "验证失败：${failure.message ?: "请稍后重试"}",
                            "Verification failed: ${failure.message ?: "try again later"}"
                        )
                    }
                }
            }
            // Cleared even when the result was discarded, so later confirmations are not blocked.
            isRegisteringAccount = false
        }
    }

    fun registerInviteAccount(
        accountName: String,
        password: String,
        confirmPassword: String,
        inviteCode: String,
        termsAccepted: Boolean
    ) {
        // Minor protection blocks registration without setting any status message.
        if (isMinorProtectionActive()) {
            return
        }
        // Without accepted terms the call returns silently. The same flag is later sent to the
        // server as consent.
        if (!termsAccepted) return
        // Field checks run before any busy flag is set, so a rejected form leaves the request
        // state unchanged.
        if (!validateRegistrationFields(accountName, password, confirmPassword, inviteCode)) {
            return
        }
        if (isRegisteringAccount || isLoggingInAccount || isRequestingRegistrationCode) return
        // This is set before the launch so it covers the whole request. Login checks it and
        // refuses to start while registration is running.
        isRegisteringAccount = true
        accountSaveStatus = uiText("正在使用邀请码注册账号...", "Registering with invite code...")
        viewModelScope.launch {
            runCatching {
                // The account name and invite code are trimmed, but the password is sent exactly
                // as typed.
                runtimeClient.registerInviteAccount(
                    baseUrl = runtimeBaseUrl,
                    accountName = accountName.trim(),
                    password = password,
                    inviteCode = inviteCode.trim(),
                    androidDeviceId = stableAndroidDeviceId(),
                    androidDeviceName = androidDeviceName(),
                    termsAccepted = termsAccepted,
                )
            }.onSuccess { identity ->
                saveAccountIdentity(
                    userId = identity.userId,
                    memoryScope = identity.memoryScope,
                    sessionId = identity.sessionId,
                    accessToken = identity.accessToken,
                    policyUpdateRequired = identity.policyUpdateRequired,
                    loginConsentRecorded = identity.loginConsentRecorded
                )
                accountSaveStatus = uiText(
                        "注册成功，已保存为当前 App 账号。",
                        "Account created and saved on this app."
                    )
            }.onFailure {
                // The exception message is treated as a server error code. For example,
                // "password_too_short" maps to the 8-character hint. An unlisted code such as
                // "rate_limited" falls to the else branch as "Registration failed: rate_limited",
                // or as the retry hint when the message is null.
                val reason = when (it.message) {
                    "account_already_exists" -> uiText(
                        "该用户名已存在，请换一个用户名。",
                        "This username already exists."
                    )
                    "password_too_short" -> uiText(
                        "密码至少 8 个字符；不要求字母和数字组合。",
                        "Password must be at least 8 characters; letters and digits are not both required."
                    )
                    "password_matches_account" -> uiText(
                        "密码不能和用户名相同。",
                        "Password cannot match the username."
                    )
                    "password_contains_whitespace" -> uiText(
                        "密码不能包含空格。",
                        "Password cannot contain spaces."
                    )
                    "password_too_common" -> uiText(
                        "这个密码太常见，请换一个更难猜的密码。",
                        "This password is too common. Choose one that is harder to guess."
                    )
                    "numeric_account_name_not_allowed" -> uiText(
                        "用户名不能全部为数字；手机号请使用手机号注册。",
                        "A username cannot contain digits only. Use phone registration for a mobile number."
                    )
                    "invite_code_required" -> uiText("请输入内测邀请码。", "Enter the beta invite code.")
                    "invalid_invite_code" -> uiText("邀请码无效，请核对后重试。", "Invite code is invalid.")
                    "invite_registration_unconfigured" ->
                        uiText("服务端尚未配置内测邀请码，请联系测试负责人。", "Invite registration is not configured on the server.")
                    else -> uiText(
                        "注册失败：${it.message ?: "请稍后重试"}",
                        "Registration failed: ${it.message ?: "try again later"}"
                    )
                }
                // Every failure ends with a visible status, including unknown codes.
                accountSaveStatus = reason
            }
            // This runs after either branch, because runCatching keeps the exception from escaping
            // the launch block.
            isRegisteringAccount = false
        }
    }

    fun loginAccount(
        accountName: String,
        password: String,
        termsAccepted: Boolean
    ) {
        if (isMinorProtectionActive()) {
            return
        }
        // A login, registration or code request already in flight turns this call into a no-op, so
        // a second tap does nothing.
        if (isLoggingInAccount || isRegisteringAccount || isRequestingRegistrationCode) return
        val safeAccountId = accountName.trim()
        // Both fields are trimmed, so surrounding spaces in the password are not sent. A password
        // made only of whitespace counts as blank.
        val safePassword = password.trim()
        if (safeAccountId.isBlank() || safePassword.isBlank()) {
            accountSaveStatus = uiText(
                    "请输入用户名和密码。",
                    "Enter username and password."
                )
            return
        }
        isLoggingInAccount = true
        // These are snapshots taken before the launch. The coroutine compares them with the live
        // values once the server replies.
        val capturedBaseUrl = runtimeBaseUrl
        val capturedProtectionGeneration = protectionGeneration
        accountSaveStatus = uiText("正在登录账号...", "Signing in...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.loginAccount(
                    baseUrl = capturedBaseUrl,
                    accountName = safeAccountId,
                    password = safePassword,
                    androidDeviceId = stableAndroidDeviceId(),
                    androidDeviceName = androidDeviceName(),
                    termsAccepted = termsAccepted,
                )
            }.onSuccess { identity ->
                // Drop the result if the server or the protection state changed while signing in.
                if (capturedBaseUrl != runtimeBaseUrl ||
                    capturedProtectionGeneration != protectionGeneration ||
                    isMinorProtectionActive()
                ) {
                    // Returning from the lambda skips saving, but isLoggingInAccount is still
                    // cleared below. For example, if runtimeBaseUrl switches from server A to
                    // server B mid-request, the identity from A is never saved.
                    return@onSuccess
                }
                saveAccountIdentity(
                    userId = identity.userId,
                    memoryScope = identity.memoryScope,
                    sessionId = identity.sessionId,
                    accessToken = identity.accessToken,
                    statusMessage = uiText("登录成功，正在同步。", "Signed in. Syncing account."),
                    policyUpdateRequired = identity.policyUpdateRequired,
                    loginConsentRecorded = identity.loginConsentRecorded
                )
            }.onFailure {
                // A failure is dropped on the same URL or generation change. Active protection
                // alone does not suppress it, so the failure reason is still shown.
                if (capturedBaseUrl != runtimeBaseUrl || capturedProtectionGeneration != protectionGeneration) {
                    return@onFailure
                }
                // Known server codes map to specific texts. Any other message is shown verbatim
                // after the sign-in failure prefix.
                accountSaveStatus = when (it.message) {
                        "account_not_found" -> uiText(
                            "账号不存在，请先注册。",
                            "Account not found. Create an account first."
                        )
                        "invalid_password" -> uiText(
                            "密码不正确，请重新输入。",
                            "Password is incorrect."
                        )
                        "account_access_token_missing" -> uiText(
                            "登录未取得安全会话，请重新登录。",
                            "Sign-in did not return a security session. Sign in again."
                        )
                        "account_not_active" -> uiText(
                            "账号当前不可用，请联系测试负责人。",
                            "Account is not active."
                        )
                        "password_required" -> uiText("请输入密码。", "Enter password.")
                        else -> uiText(
                            "登录失败：${it.message ?: "请稍后重试"}",
                            "Sign-in failed: ${it.message ?: "try again later"}"
                        )
                    }
            }
            // This is cleared after every outcome, including dropped replies, so a stale response
            // never leaves sign-in blocked.
            isLoggingInAccount = false
        }
    }

    fun requestPasswordResetCode(identifier: String) {
        val value = identifier.trim()
        // A blank identifier only sets the prompt. This check comes before the busy guard, so the
        // prompt still appears while a request is in flight.
        if (value.isBlank()) {
            accountSaveStatus = uiText("请输入用户名、邮箱或手机号。", "Enter your username, email or mobile number.")
            return
        }
        // Drops a second tap while a reset request or reset confirmation is running. The coroutine
        // clears the flag after either outcome.
        if (isRequestingPasswordReset) return
        // Decided before the call, so the success text mentions SMS for a mainland mobile
        // identifier and email for anything else.
        val delayedSms = isMainlandMobileIdentifier(value)
        isRequestingPasswordReset = true
        accountSaveStatus = uiText("正在发送验证码...", "Sending the verification code...")
        viewModelScope.launch {
            runCatching { runtimeClient.requestPasswordResetCode(runtimeBaseUrl, value) }.onSuccess { response ->
                startVerificationCountdown("auth_password_reset", response.resendAfterSeconds)
                accountSaveStatus = if (delayedSms) {
                    uiText(
                        "重置验证码已发送，请检查短信。几分钟后仍未收到，请确认该手机号已绑定并通过验证。",
                        "Reset code sent by SMS. Still nothing after a few minutes? Make sure this mobile number is bound and verified."
                    )
                } else {
                    uiText("重置验证码已发送，请检查邮箱。几分钟后仍未收到，请确认该账号是否绑定了已验证邮箱。", "Reset code sent. Check your inbox. Still nothing after a few minutes? Make sure this account has a verified email.")
                }
            }.onFailure { error ->
                val throttleSeconds = verificationThrottleSeconds(error)
                // A positive throttle time from the error starts the same countdown, so a
                // rate-limited user still sees when a retry is allowed. The throttle message then
                // replaces the generic failure text.
                if (throttleSeconds > 0) {
                    startVerificationCountdown("auth_password_reset", throttleSeconds)
                }
                accountSaveStatus = if (throttleSeconds > 0) {
                    verificationThrottleMessage(error)
                } else {
                    accountSecurityErrorMessage(error, uiText("重置验证码发送失败。", "Could not send the reset code."))
                }
            }
            // Reached after either branch, because runCatching holds the error instead of throwing
            // it.
            isRequestingPasswordReset = false
        }
    }

    fun confirmPasswordReset(
        identifier: String,
        code: String,
        newPassword: String,
        confirmPassword: String
    ) {
        val normalizedIdentifier = identifier.trim()
        val normalizedCode = code.trim()
        if (normalizedIdentifier.isBlank()) {
            accountSaveStatus = uiText("请输入用户名、邮箱或手机号。", "Enter your username, email or mobile number.")
            return
        }
        // Requires exactly six digits after trimming: "012345" passes, while "12345" and "12 345"
        // fail.
        if (!normalizedCode.matches(Regex("^\\d{6}$"))) {
            accountSaveStatus = uiText("请输入 6 位验证码。", "Enter the 6-digit verification code.")
            return
        }
        // The password is not trimmed. "abcd1234" passes, but "abc 12345" fails because of the
        // space even though it has nine characters, and so does a leading space.
        if (newPassword.length < 8 || newPassword.any { it.isWhitespace() }) {
            accountSaveStatus = uiText(
                "密码至少 8 个字符，不能包含空格；不要求字母和数字组合。",
                "Password must be at least 8 characters and contain no spaces; letters and digits are not both required."
            )
            return
        }
        if (newPassword != confirmPassword) {
            accountSaveStatus = uiText("两次输入的密码不一致。", "The two passwords do not match.")
            return
        }
        if (isRequestingPasswordReset) return
        isRequestingPasswordReset = true
        accountSaveStatus = uiText("正在重置密码...", "Resetting password...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmPasswordReset(
                    runtimeBaseUrl,
                    normalizedIdentifier,
                    normalizedCode,
                    newPassword
                )
            }.onSuccess {
                // After a successful reset, a signed-in session is ended so the user signs in
                // again with the new password; guest mode has no session to end.
                if (!isGuestMode) logoutAccount()
                accountSaveStatus = uiText("密码已重置，请使用新密码登录。", "Password reset. Sign in with the new password.")
            }.onFailure { error ->
                accountSaveStatus = accountSecurityErrorMessage(error, uiText("密码重置失败。", "Password reset failed."))
            }
            isRequestingPasswordReset = false
        }
    }

    fun refreshAccountSecurity(
        loadAccountDataWhenVerified: Boolean = false,
        enforceVerificationGate: Boolean = true
    ) {
        // Guests and empty tokens return before any busy flag is set, so the UI never shows a
        // spinner for them.
        if (isGuestMode || accountAccessToken.isBlank()) return
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        val account = currentAccount()
        isAccountSecurityBusy = true
        viewModelScope.launch {
            refreshAccountSecurity(dataGeneration, ownerKey, account, enforceVerificationGate, loadAccountDataWhenVerified)
        }
    }

    private suspend fun refreshAccountSecurity(
        requestGeneration: Long,
        requestOwnerKey: String,
        account: AccountIdentity,
        enforceVerificationGate: Boolean,
        loadAccountDataWhenVerified: Boolean
    ) {
        // Failures are captured here and are only acted on after the staleness check below.
        val result = runCatching { runtimeClient.accountSecurity(runtimeBaseUrl, account) }
        // 请求代际或账号已变化时丢弃结果，也不结束忙碌状态。
        if (
            requestGeneration != accountDataGeneration ||
            requestOwnerKey != chatOwnerKey()
        ) return
        result
            .onSuccess { status ->
                accountSecurityStatus = status
                // When the caller enforces the gate and policy requires phone verification, the user
                // is sent to the account hub and account data is not synced.
                if (
                    enforceVerificationGate &&
                    runtimeAccessPolicy.phoneVerificationRequiredForGeneration &&
                    !status.aiGenerationAllowed
                ) {
                    requestedAccountSection = AccountSection.AccountHub
                    selectedTab = AppTab.Account
                    accountSecurityMessage = uiText(
                        "使用 AI 对话前，请先完成手机号验证。",
                        "Verify your mobile number before using AI chat."
                    )
                } else if (loadAccountDataWhenVerified) {
                    syncAccountDataAfterStartup()
                }
            }
            .onFailure { error ->
                accountSecurityMessage = uiText(
                    "无法读取账号安全状态：${error.message ?: "请稍后重试"}",
                    "Could not load account security: ${error.message ?: "try again later"}"
                )
            }
        // Reached on both success and failure, but stale results returned above and leave the flag
        // unchanged.
        isAccountSecurityBusy = false
    }

    fun touchDailyEngagement() {
        if (isMinorProtectionActive() || isGuestMode || accountAccessToken.isBlank()) return
        val account = currentAccount()
        // The day boundary follows Asia/Shanghai time whatever the device's zone, so the key
        // changes at midnight there.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val attemptKey = "$today:${account.userId}"
        if (lastDailyEngagementTouchKey == attemptKey) return
        // The key is stored before the request, so calls made while it is in flight are
        // deduplicated too.
        lastDailyEngagementTouchKey = attemptKey
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        viewModelScope.launch {
            runCatching { runtimeClient.touchDailyEngagement(runtimeBaseUrl, account) }
                .onSuccess {
                    // Points reload only if the same owner and data generation are still current.
                    if (dataGeneration == accountDataGeneration && ownerKey == chatOwnerKey()) {
                        refreshEngagement()
                    }
                }
                .onFailure { error ->
                    // Forget the key so a later call may retry, unless the session was rejected.
                    if (error !is RuntimeHttpException || error.statusCode != 401) {
                        // Clears the key only if it still belongs to this attempt, so a key set
                        // meanwhile for a newer day or user is kept. A 401 leaves the key in
                        // place, so there is no retry that day for that user.
                        if (lastDailyEngagementTouchKey == attemptKey) {
                            lastDailyEngagementTouchKey = null
                        }
                    }
                }
        }
    }

    fun refreshEngagement() {
        // Signed-out state clears the summary and ledger, so the previous account's points are not
        // shown.
        if (isGuestMode || accountAccessToken.isBlank()) {
            engagementSummary = null
            engagementLedger = emptyList()
            engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
            return
        }
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        val account = currentAccount()
        isLoadingEngagement = true
        viewModelScope.launch {
            refreshEngagement(dataGeneration, ownerKey, account)
        }
    }

    private suspend fun refreshEngagement(
        generation: Long,
        ownerKey: String,
        account: AccountIdentity
    ) {
        // The summary and ledger arrive as one pair and are applied only while the generation and
        // owner still match.
        runCatching { runtimeClient.engagementSummary(runtimeBaseUrl, account) }
            .onSuccess { (summary, ledger) ->
                if (
                    generation == accountDataGeneration &&
                    ownerKey == chatOwnerKey()
                ) {
                    engagementSummary = summary
                    engagementLedger = ledger
                    engagementStatus = uiText(
                        "积分由服务端根据有效行为发放。",
                        "Points are granted by the server for eligible activity."
                    )
                }
            }
            .onFailure { error ->
                if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
                    engagementStatus = uiText(
                        "无法读取积分状态：${error.message ?: "请稍后重试"}",
                        "Could not load points status: ${error.message ?: "try again later"}"
                    )
                }
            }
        // A stale request leaves the flag set for the current request to clear.
        if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
            isLoadingEngagement = false
        }
    }

    fun refreshAccessPolicy() {
        // Captured before launching so the check in onSuccess compares against the URL this
        // request actually used.
        val baseUrl = runtimeBaseUrl
        viewModelScope.launch {
            // There is no onFailure here, so a failed request leaves the previously set policy in
            // place.
            runCatching { runtimeClient.accessPolicy(baseUrl) }
                .onSuccess { policy ->
                    // Ignore the result if the runtime URL changed while the request was running.
                    if (baseUrl == runtimeBaseUrl) {
                        runtimeAccessPolicy = policy
                    }
                }
        }
    }

    fun refreshAccountProfile() {
        // Guest mode never contacts the runtime; the profile is cleared at once.
        if (accountMode == AccountMode.Guest) {
            accountProfile = null
            return
        }
        val ownerKey = chatOwnerKey()
        viewModelScope.launch {
            runCatching { runtimeClient.accountProfile(runtimeBaseUrl, currentAccount()) }
                .onSuccess { profile ->
                    // Ignore the result if the signed-in account changed meanwhile.
                    if (ownerKey == chatOwnerKey()) {
                        accountProfile = profile
                    }
                }
        }
    }

    fun contactAuthorizationReady(operation: String): Boolean {
        // Example: after requestContactAuthorization("email", ...) alone the token is null, so
        // this returns false; after confirmContactAuthorization("email", ...) succeeds it returns
        // true for "email" but false for "phone".
        return !contactAuthorizationToken.isNullOrBlank() && contactAuthorizationOperation == operation
    }

    fun clearContactAuthorization() {
        contactAuthorizationToken = null
        contactAuthorizationOperation = null
        contactAuthorizationTarget = null
        contactAuthorizationPhone = null
        contactAuthorizationStatus = null
    }

    fun saveAccountDisplayName(displayName: String) {
        // Whitespace-only names stop here with no network call; the trimmed name is what gets
        // sent.
        if (displayName.trim().isBlank()) {
            accountSecurityMessage = uiText("请输入昵称。", "Enter a display name.")
            return
        }
        isAccountSecurityBusy = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.updateAccountProfile(
                    runtimeBaseUrl,
                    currentAccount(),
                    displayName.trim()
                )
            }
                .onSuccess {
                    accountProfile = it
                    accountSecurityMessage = uiText("昵称已更新。", "Display name updated.")
                }
                .onFailure {
                    accountSecurityMessage = accountSecurityErrorMessage(it, uiText("昵称更新失败。", "Could not update display name."))
                }
            // Reached after either the success or failure branch, because runCatching turns
            // exceptions into a failed result, so the busy flag is released either way.
            isAccountSecurityBusy = false
        }
    }

    fun requestContactAuthorization(operation: String, target: String) {
        if (target.isBlank()) return
        // Key for the resend countdown; for example, operation "email" gives "contact_email".
        val challengeProduct = "contact_$operation"
        isAccountSecurityBusy = true
        contactAuthorizationStatus = uiText("正在向已验证手机号发送授权验证码...", "Sending an authorization code to the verified mobile number...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestContactChangeAuthorization(
                    runtimeBaseUrl,
                    currentAccount(),
                    operation,
                    target
                )
            }
                .onSuccess {
                    startVerificationCountdown(challengeProduct, it.resendAfterSeconds)
                    contactAuthorizationOperation = operation
                    contactAuthorizationTarget = target
                    // Sending a new code discards any previously confirmed token, so
                    // contactAuthorizationReady stays false until confirmation succeeds again.
                    contactAuthorizationToken = null
                    contactAuthorizationPhone = it.value
                    contactAuthorizationStatus = uiText("授权验证码已发送到 ${it.value}。", "Authorization code sent to ${it.value}.")
                }
                .onFailure {
                    // A positive throttle value from the failure still starts the countdown,
                    // blocking an immediate retry; zero or less starts none.
                    val throttleSeconds = verificationThrottleSeconds(it)
                    if (throttleSeconds > 0) startVerificationCountdown(challengeProduct, throttleSeconds)
                    contactAuthorizationStatus = accountSecurityErrorMessage(it, uiText("授权验证码发送失败。", "Could not send authorization code."))
                }
            isAccountSecurityBusy = false
        }
    }

    fun confirmContactAuthorization(operation: String, target: String, code: String) {
        // Only exactly six ASCII digits pass after trimming: " 123456 " passes, while "12345" or
        // "12 3456" fail without any request.
        if (!code.trim().matches(Regex("^\\d{6}$"))) {
            contactAuthorizationStatus = uiText("请输入 6 位授权验证码。", "Enter the 6-digit authorization code.")
            return
        }
        isAccountSecurityBusy = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmContactChangeAuthorization(
                    runtimeBaseUrl,
                    currentAccount(),
                    operation,
                    target,
                    code.trim()
                )
            }
                .onSuccess {
                    // Operation and target come from this call's arguments and are not compared
                    // with the values saved by requestContactAuthorization.
                    contactAuthorizationOperation = operation
                    contactAuthorizationTarget = target
                    contactAuthorizationToken = it.authorizationToken
                    contactAuthorizationStatus = uiText("手机号授权已确认，可以发送新的联系方式验证码。", "Mobile authorization confirmed. You can request the new contact code now.")
                }
                .onFailure {
                    contactAuthorizationStatus = accountSecurityErrorMessage(it, uiText("授权验证失败。", "Authorization verification failed."))
                }
            isAccountSecurityBusy = false
        }
    }

    fun requestEmailBinding(email: String, currentPassword: String) {
        if (email.isBlank()) {
            accountSecurityMessage = uiText("请输入邮箱。", "Enter the email.")
            return
        }
        // If the operation is, for example, "phone_change", takeIf yields null and orEmpty turns
        // it into "". The blank check then stops the request with the re-verification message.
        val phoneToken = contactAuthorizationToken.takeIf {
            contactAuthorizationOperation == "email_bind" || contactAuthorizationOperation == "email_change"
        }.orEmpty()
        if (phoneToken.isBlank()) {
            accountSecurityMessage = uiText("请先完成手机号二次验证。", "Complete mobile re-verification first.")
            return
        }
        isAccountSecurityBusy = true
        accountSecurityMessage = uiText("正在发送验证码...", "Sending verification code...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestEmailBinding(
                    baseUrl = runtimeBaseUrl,
                    account = currentAccount(),
                    email = email.trim(),
                    contactAuthorization = phoneToken,
                )
            }.onSuccess { request ->
                startVerificationCountdown("email_bind", request.resendAfterSeconds)
                accountSecurityMessage = uiText("验证码已发送到 ${request.value}。", "Verification code sent to ${request.value}.")
            }.onFailure { error ->
                verificationThrottleSeconds(error).takeIf { it > 0 }?.let {
                    startVerificationCountdown("email_bind", it)
                }
                accountSecurityMessage = accountSecurityErrorMessage(error, uiText("发送验证码失败。", "Could not send the code."))
            }
            // This runs after both onSuccess and onFailure, so every outcome releases the busy
            // state.
            isAccountSecurityBusy = false
        }
    }

    fun confirmEmailBinding(email: String, code: String) {
        // Only the trimmed code must be exactly six digits, so " 123456 " passes. The email is
        // only checked for being non-blank.
        if (email.isBlank() || !code.trim().matches(Regex("^\\d{6}$"))) {
            accountSecurityMessage = uiText("请输入邮箱和 6 位验证码。", "Enter the email and 6-digit code.")
            return
        }
        isAccountSecurityBusy = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmEmailBinding(
                    baseUrl = runtimeBaseUrl,
                    account = currentAccount(),
                    email = email.trim(),
                    code = code.trim(),
                )
            }.onSuccess { status ->
                accountSecurityStatus = status
                accountSecurityMessage = uiText("恢复邮箱已绑定并验证。", "Recovery email is bound and verified.")
            }.onFailure { error ->
                accountSecurityMessage = accountSecurityErrorMessage(error, uiText("邮箱验证失败。", "Email verification failed."))
            }
            isAccountSecurityBusy = false
        }
    }

    fun requestPhoneBinding(phone: String, currentPassword: String) {
        // The number must be 11 digits, starting with 1 and then 3 to 9. For example, 13812345678
        // passes and 12812345678 fails.
        if (!phone.trim().matches(Regex("^1[3-9]\\d{9}$"))) {
            accountSecurityMessage = uiText("请输入 11 位手机号。", "Enter an 11-digit mobile number.")
            return
        }
        // Unlike the email flow, a blank token is not rejected here. The request goes out with an
        // empty token unless the operation is "phone_change".
        val emailToken = contactAuthorizationToken.takeIf {
            contactAuthorizationOperation == "phone_change"
        }.orEmpty()
        isAccountSecurityBusy = true
        accountSecurityMessage = uiText("正在发送短信验证码...", "Sending SMS verification code...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestPhoneBinding(
                    baseUrl = runtimeBaseUrl,
                    account = currentAccount(),
                    phone = phone.trim(),
                    contactAuthorization = emailToken,
                )
            }.onSuccess { request ->
                startVerificationCountdown("phone_bind", request.resendAfterSeconds)
                accountSecurityMessage = uiText("验证码已发送到 ${request.value}。", "Verification code sent to ${request.value}.")
            }.onFailure { error ->
                verificationThrottleSeconds(error).takeIf { it > 0 }?.let {
                    startVerificationCountdown("phone_bind", it)
                }
                accountSecurityMessage = accountSecurityErrorMessage(error, uiText("发送短信验证码失败。", "Could not send the SMS code."))
            }
            isAccountSecurityBusy = false
        }
    }

    fun confirmPhoneBinding(phone: String, code: String) {
        // The phone and the code must both pass, using the same patterns as the request step.
        if (!phone.trim().matches(Regex("^1[3-9]\\d{9}$")) || !code.trim().matches(Regex("^\\d{6}$"))) {
            accountSecurityMessage = uiText("请输入 11 位手机号和 6 位验证码。", "Enter an 11-digit mobile number and the 6-digit code.")
            return
        }
        isAccountSecurityBusy = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmPhoneBinding(
                    baseUrl = runtimeBaseUrl,
                    account = currentAccount(),
                    phone = phone.trim(),
                    code = code.trim(),
                )
            }.onSuccess { status ->
                accountSecurityStatus = status
                accountSecurityMessage = uiText("已完成手机号验证，AI 生成服务已恢复。", "Mobile verification is complete. AI generation is available.")
                // This is called only on success, after the returned status has been applied.
                refreshAccountSecurity(true)
            }.onFailure { error ->
                accountSecurityMessage = accountSecurityErrorMessage(error, uiText("手机号验证失败。", "Mobile number verification failed."))
            }
            isAccountSecurityBusy = false
        }
    }

    fun requestAccountDeletionCode() {
        // Guests and signed-out users are stopped before any network call, so the busy flag is not
        // raised on this path.
        if (isGuestMode || accountAccessToken.isBlank()) {
            accountSecurityMessage = uiText("登录后才可申请注销验证码。", "Sign in before requesting a deletion code.")
            return
        }
        // The busy flag is raised before launching and lowered at the end of the coroutine, after
        // either outcome.
        isAccountSecurityBusy = true
        accountSecurityMessage = uiText("正在发送注销验证码...", "Sending the deletion verification code...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestAccountDeletionCode(
                    runtimeBaseUrl,
                    currentAccount(),
                )
            }
                .onSuccess { request ->
                    startVerificationCountdown("account_delete_code", request.resendAfterSeconds)
                    // A blank destination gets the generic message, so no empty target is shown.
                    val destination = request.value
                    accountSecurityMessage = if (destination.isBlank()) {
                            uiText("注销验证码已发送。", "Deletion verification code sent.")
                        } else {
                            uiText(
                                "注销验证码已发送到 $destination。",
                                "Deletion verification code sent to $destination.",
                            )
                        }
                }
                .onFailure { exception ->
                    val wait = verificationThrottleSeconds(exception)
                    // When verificationThrottleSeconds reports a positive wait, the same countdown
                    // key is started with it, so the resend timer also covers a throttled request.
                    if (wait > 0) {
                        startVerificationCountdown("account_delete_code", wait)
                    }
                    accountSecurityMessage = accountSecurityErrorMessage(
                            exception,
                            uiText("发送注销验证码失败。", "Could not send the deletion code."),
                        )
                }
            // Reached after either branch, because runCatching turns the request's exception into
            // a failure result instead of letting it escape the coroutine.
            isAccountSecurityBusy = false
        }
    }

    fun requestAccountDeletion(
        currentPassword: String = "",
        verificationCode: String = "",
    ) {
        val code = verificationCode.trim()
        // A code, if given, must be exactly six digits after trimming; for example " 123456 "
        // passes, while "12345" or "12a456" is rejected before any request.
        if (code.isNotBlank() && !code.matches(Regex("^\\d{6}$"))) {
            accountSecurityMessage = uiText("请输入 6 位注销验证码。", "Enter the 6-digit deletion code.")
            return
        }
        // At least one credential is required; when both are present, both are passed to the
        // client.
        if (code.isBlank() && currentPassword.isBlank()) {
            accountSecurityMessage = uiText(
                    "请输入当前密码或使用短信验证码确认注销。",
                    "Enter the current password, or confirm with an SMS code.",
                )
            return
        }
        isAccountSecurityBusy = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestAccountDeletion(
                    runtimeBaseUrl,
                    currentAccount(),
                    currentPassword,
                    code,
                )
            }
                .onSuccess { status ->
                    accountSecurityStatus = status
                    // The save status is written after logoutAccount, so the pending-deletion
                    // notice is the last message set on success.
                    logoutAccount()
                    accountSaveStatus = uiText(
                            "账号已进入 7 天待注销期，期间可通过账号支持撤销。",
                            "The account is pending deletion for 7 days and can be restored during that period.",
                        )
                }
                .onFailure { exception ->
                    accountSecurityMessage = accountSecurityErrorMessage(
                            exception,
                            uiText("注销申请失败。", "Could not request account deletion."),
                        )
                }
            isAccountSecurityBusy = false
        }
    }

    /**
     * Restores an account in its deletion waiting period: the account name and current password
     * sign it in again, as loginAccount does.
     */
    fun cancelAccountDeletion(accountName: String, currentPassword: String) {
        if (isMinorProtectionActive() || isLoggingInAccount) return
        if (accountName.isBlank() || currentPassword.isBlank()) {
            accountSaveStatus = uiText("请输入用户名和密码。", "Enter username and password.")
            return
        }
        isLoggingInAccount = true
        viewModelScope.launch {
            runCatching {
                runtimeClient.cancelAccountDeletion(runtimeBaseUrl, accountName.trim(), currentPassword, stableAndroidDeviceId())
            }.onSuccess { identity ->
                saveAccountIdentity(
                    identity.userId, identity.memoryScope, identity.sessionId, identity.accessToken,
                    uiText("已撤销注销，账号已恢复。", "Deletion cancelled. The account is restored."),
                )
            }.onFailure {
                accountSaveStatus = accountSecurityErrorMessage(it, uiText("撤销注销失败。", "Could not cancel the deletion."))
            }
            isLoggingInAccount = false
        }
    }

    fun refreshProfileEntitlement() {
        // The refresh is skipped without clearing the current entitlement while minor protection
        // or the privacy lock is on, or required legal terms are not accepted.
        if (isMinorProtectionActive() || privacyLocked || !hasAcceptedRequiredLegal()) return
        if (isGuestMode || accountAccessToken.isBlank()) {
            // Without a signed-in account, the entitlement is cleared to null at once.
            profileEntitlement = null
            return
        }
        // A call made while a previous fetch is still active is dropped, not queued.
        if (profileEntitlementJob?.isActive == true) return
        // Generation, identity and base URL are captured now so the result can be checked against
        // them when it returns.
        val generation = accountDataGeneration
        val identity = currentAccount()
        val baseUrl = runtimeBaseUrl
        profileEntitlementJob = viewModelScope.launch {
            try {
                val entitlement = runtimeClient.profileEntitlement(baseUrl, identity)
                if (canApplyProfileEntitlement(generation, identity, baseUrl)) {
                    profileEntitlement = entitlement
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so viewModelScope can finish cancelling the coroutine;
                // any other exception clears the entitlement only if the context still matches.
                throw e
            } catch (_: Exception) {
                if (canApplyProfileEntitlement(generation, identity, baseUrl)) {
                    profileEntitlement = null
                }
            }
        }
    }

    // A result is applied only while the account context it was requested for is still current.
    private fun canApplyProfileEntitlement(
        generation: Long,
        identity: AccountIdentity,
        baseUrl: String,
    ): Boolean =
        generation == accountDataGeneration &&
            identity == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()

    fun refreshSharingAuthorizedCount() {
        if (privacyLocked || isMinorProtectionActive() || !hasAcceptedRequiredLegal()) return
        if (isGuestMode || accountAccessToken.isBlank()) {
            sharingAuthorizedCount = null
            return
        }
        if (sharingCountJob?.isActive == true) return
        val identity = currentAccount()
        val baseUrl = runtimeBaseUrl
        val generation = accountDataGeneration
        // The pre-increment gives this request its own sequence number; for example, if the field
        // was 4, this request carries 5 and applies only while the field is still 5.
        val sequence = ++sharingCountRequestVersion
        sharingCountJob = viewModelScope.launch {
            try {
                // Counts distinct active facts: entries with any other status are dropped and
                // repeated ids count once, so two active facts sharing one id give 1.
                val count = runtimeClient.memoryFacts(
                    baseUrl,
                    identity,
                    true,
                )
                    .filter { it.status == "active" }
                    .distinctBy { it.id }
                    .size
                if (canApplySharingCount(sequence, generation, identity, baseUrl)) {
                    sharingAuthorizedCount = count
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed request publishes null instead of a count, again only when every
                // context check passes.
                if (canApplySharingCount(sequence, generation, identity, baseUrl)) {
                    sharingAuthorizedCount = null
                }
            }
        }
    }

    // Only the latest request may publish its count, and only for the unchanged account context.
    private fun canApplySharingCount(
        sequence: Long,
        generation: Long,
        identity: AccountIdentity,
        baseUrl: String,
    ): Boolean =
        sequence == sharingCountRequestVersion &&
            generation == accountDataGeneration &&
            identity == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()

    fun refreshBilling(showStatus: Boolean = false) {
        // Guests and signed-out users get a sign-in hint and cleared billing state instead of a
        // network call.
        if (isMinorProtectionActive()) return
        if ((isGuestMode || accountAccessToken.isBlank())) {
            billingOverview = null
            currentBillingOrder = null
            billingStatus = uiText(
                "登录后可查看会员状态。",
                "Sign in to view membership status."
            )
            return
        }
        // Only one refresh runs at a time: a second call while busy is dropped, not queued.
        if (isBillingBusy) return
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        if (showStatus) billingStatus = uiText("正在刷新会员状态。", "Refreshing membership status.")
        viewModelScope.launch {
            try {
                val overview = runtimeClient.billingOverview(runtimeBaseUrl, identity)
                // Both checks are needed: the generation catches a reset, and the user id catches
                // a different account even when the generation is unchanged.
                if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                billingOverview = overview
                profileEntitlement = overview.entitlement
                // Keep the current selection if still offered, else prefer the monthly Pro plan, else the first product.
                selectedBillingProductId = selectedBillingProductId
                    ?.takeIf { selected -> overview.products.any { it.productId == selected } }
                    ?: overview.products.firstOrNull { it.productId == "aibanivia_pro_monthly" }?.productId
                    ?: overview.products.firstOrNull()?.productId
                // Any plan other than pro or beta gets the notice that this build offers no
                // purchase.
                billingStatus = when (overview.entitlement.plan) {
                    "pro" -> uiText("Pro 会员权益已由服务端确认。", "Pro membership is verified by the server.")
                    "beta" -> uiText("当前使用内测权益，付费会员与内测授权相互独立。", "Beta access is active and remains separate from paid membership.")
                    else -> uiText("此构建渠道不提供微信购买入口。", "This build channel does not offer WeChat purchases.")
                }
            } catch (throwable: Throwable) {
                if (generation == accountDataGeneration && identity.userId == accountUserId) {
                    billingStatus = billingErrorMessage(
                        throwable,
                        uiText("会员状态读取失败。", "Could not load membership status.")
                    )
                }
            } finally {
                // The busy flag is released, and a deferred reconcile runs, only when the
                // generation still matches; a stale coroutine leaves both untouched.
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    if (billingReconcileRequested) {
                        billingReconcileRequested = false
                        reconcilePendingBillingOrder()
                    }
                }
            }
        }
    }

    fun refreshSystemMessages() {
        // Guest mode clears the list; a blank token or a refresh already in flight only returns
        // and keeps the existing messages.
        if (isGuestMode || accountAccessToken.isBlank() || isRefreshingSystemMessages) {
            if (isGuestMode) {
                systemMessages = emptyList()
            }
            return
        }
        val generation = accountDataGeneration
        isRefreshingSystemMessages = true
        viewModelScope.launch {
            val result = runCatching {
                // currentAccount() is read inside the coroutine here, whereas refreshBilling
                // captures its identity before launching.
                runtimeClient.systemMessages(runtimeBaseUrl, currentAccount())
            }
            result.onSuccess { messages ->
                if (generation == accountDataGeneration) {
                    systemMessages = messages
                    systemMessagesStatus = null
                }
            }.onFailure { error ->
                if (generation == accountDataGeneration) {
                    // The throwable's own message wins; the localized fallback covers throwables
                    // that carry none.
                    systemMessagesStatus = error.message
                        ?: uiText("系统消息读取失败。", "Could not load system messages.")
                }
            }
            isRefreshingSystemMessages = false
        }
    }

    fun actOnSystemMessage(message: SystemMessageItem, action: String) {
        if (isGuestMode || accountAccessToken.isBlank()) return
        val generation = accountDataGeneration
        viewModelScope.launch {
            val result = runCatching {
                runtimeClient.actOnSystemMessage(
                    runtimeBaseUrl,
                    currentAccount(),
                    message.id,
                    action
                )
            }
            // The server's Boolean answer decides whether to reload; false, a failure or a changed
            // generation leaves the list as it is.
            if (result.isSuccess && result.getOrDefault(false) && generation == accountDataGeneration) {
                refreshSystemMessages()
            }
            result.onFailure { error ->
                systemMessagesStatus = error.message
                    ?: uiText("系统消息操作失败。", "Could not update this system message.")
            }
        }
    }

    fun selectBillingProduct(productId: String) {
        // Ids not offered in the current overview are ignored, and so is every id while no
        // overview is loaded.
        if (billingOverview?.products?.any { it.productId == productId } == true) {
            selectedBillingProductId = productId
        }
    }

    fun startBillingPurchase(productId: String) {
        if (isMinorProtectionActive()) return
        if ((isGuestMode || accountAccessToken.isBlank())) {
            billingStatus = uiText("请先登录账号再购买会员。", "Sign in before purchasing membership.")
            return
        }
        // A signed-in user never gets an order from this method; it always ends with the notice
        // that this build has no payment entry.
        billingStatus = uiText(
            "此安装包不包含微信支付入口。",
            "This build does not include WeChat Pay."
        )
    }

    /**
     * Runs one purchase attempt. The finally block clears the busy flag even when order creation
     * throws or the coroutine is cancelled, but only for the current account generation.
     */
    private suspend fun startBillingPurchase(
        account: AccountIdentity,
        productId: String,
        generation: Long,
    ) {
        try {
            runCatching {
                // Fresh id per attempt: "android_" followed by the 32 hex digits of a random UUID with
                // its dashes removed.
                val clientOrderId = "android_${UUID.randomUUID().toString().replace("-", "")}"
                val result = runtimeClient.createBillingOrder(
                    baseUrl = runtimeBaseUrl,
                    account = account,
                    productId = productId,
                    clientRequestId = clientOrderId,
                )
                handleBillingResult(result, account, generation)
            }.onFailure { error ->
                if (generation == accountDataGeneration) {
                    billingStatus = billingErrorMessage(
                        error,
                        uiText("订单创建失败。", "Could not create the order."),
                    )
                }
            }
        } finally {
            finishBillingPurchase(generation)
        }
    }

    /**
     * Clears the launch request so it is not acted on again, and tells the user the server will
     * confirm the outcome.
     */
    fun markWechatPayLaunchHandled() {
        wechatPayLaunchRequest = null
        billingStatus = uiText(
            "请在微信完成支付，返回后将由服务端确认结果。",
            "Complete payment in WeChat. The server will verify it when you return."
        )
    }

    fun handleWechatPayLaunchFailure(error: Throwable) {
        wechatPayLaunchRequest = null
        billingStatus = billingErrorMessage(
            error,
            uiText("无法打开微信支付。", "Could not open WeChat Pay.")
        )
    }

    fun handleWechatPayResult(code: Int, message: String = "") {
        if (isMinorProtectionActive()) return
        // Int.MIN_VALUE is treated as no result and ignored.
        if (code == Int.MIN_VALUE) return
        if (isGuestMode) return
        when (code) {
            0 -> {
                billingStatus = uiText(
                    "微信已返回，正在由服务端确认支付结果。",
                    "WeChat returned. The server is verifying payment."
                )
                // Code 0 only starts server reconciliation; membership comes from the server's
                // answer, not from this code.
                reconcilePendingBillingOrder()
            }

            -2 -> {
                // The cancel branch drops the persisted pending order and marks the in-memory copy
                // closed; a null order stays null.
                clearPendingBillingOrder()
                currentBillingOrder = currentBillingOrder?.copy(status = "closed")
                billingStatus = uiText(
                    "你已取消本次支付，未发放会员权益。",
                    "You cancelled this payment. No membership was granted."
                )
            }

            else -> {
                // Example: a message of "timeout" yields the status text plus " (timeout)", while
                // a blank message appends nothing.
                billingStatus = uiText(
                    "微信支付返回异常，正在核对订单。",
                    "WeChat reported an error. Checking the order."
                ) + message.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                reconcilePendingBillingOrder()
            }
        }
    }

    fun resumePendingBillingOrder() {
        if (isMinorProtectionActive()) return
        if ((isGuestMode || accountAccessToken.isBlank())) return
        // A stored owner that differs from the current user wipes the pending order, so another
        // account's order is never reconciled; a null owner falls through to the pending-id check.
        val ownerUserId = prefs.getString("billing_pending_order_owner", null)
        if (ownerUserId != null && ownerUserId != accountUserId) {
            clearPendingBillingOrder()
            currentBillingOrder = null
            return
        }
        if (pendingBillingOrderId() != null) reconcilePendingBillingOrder()
    }

    /**
     * Asks the server to restore purchases for the signed-in account and reports whether a paid
     * Pro entitlement came back. Minors, guests and sessions without an access token never reach
     * the network.
     */
    fun restoreBillingPurchases() {
        if (isMinorProtectionActive()) return
        if (isGuestMode || accountAccessToken.isBlank()) {
            billingStatus = uiText("请先登录账号再恢复会员状态。", "Sign in before restoring membership.")
            return
        }
        // A second request while any billing call is running is ignored silently, so these billing
        // paths never overlap.
        if (isBillingBusy) return
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        billingStatus = uiText("正在从服务端恢复购买记录。", "Restoring purchases from the server.")
        viewModelScope.launch {
            try {
                val result = runtimeClient.restoreBillingPurchases(runtimeBaseUrl, identity)
                // Returning here still runs the finally block. It drops the result when the
                // generation moved or a different user is now signed in.
                if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                // Any plan other than "pro", including a null entitlement, gives the "checked,
                // nothing active" message rather than an error.
                billingStatus = if (result.entitlement?.plan == "pro") {
                    uiText("会员状态已恢复。", "Membership restored.")
                } else {
                    uiText("购买记录已核对，当前没有有效的付费 Pro 权益。", "Purchases were checked. No active paid Pro entitlement was found.")
                }
            } catch (error: Throwable) {
                // Unlike the success path, the catch and finally blocks check only the generation,
                // not the user id.
                if (generation == accountDataGeneration) {
                    billingStatus = billingErrorMessage(error, uiText("恢复购买失败。", "Could not restore purchases."))
                }
            } finally {
                // If the generation moved, this coroutine leaves isBillingBusy unchanged and does
                // not call refreshBilling.
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    refreshBilling()
                }
            }
        }
    }

    /**
     * Polls the server for the outcome of one order. The id stored in preferences takes priority
     * over the in-memory currentBillingOrder, and the method does nothing when neither exists.
     */
    private fun reconcilePendingBillingOrder() {
        if (isMinorProtectionActive()) return
        val orderId = pendingBillingOrderId() ?: currentBillingOrder?.orderId ?: return
        if (isGuestMode || accountAccessToken.isBlank()) return
        if (isBillingBusy) {
            billingReconcileRequested = true
            return
        }
        // A pending order saved under another user is cleared rather than reconciled. A null owner
        // passes the check.
        val persistedOwner = prefs.getString("billing_pending_order_owner", null)
        if (persistedOwner != null && persistedOwner != accountUserId) {
            clearPendingBillingOrder()
            return
        }
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        viewModelScope.launch {
            try {
                // Delays of 1.5 s, 3 s and 6 s follow attempts 0, 1 and 2. Attempt 3 has no entry,
                // so the loop ends without a final wait, about 10.5 s of waiting in total.
                val backoff = listOf(1500L, 3000L, 6000L)
                var lastError: Throwable? = null
                // Up to four attempts, waiting between them while the order is still unresolved.
                for (attempt in 0..3) {
                    // A failed call becomes a null result so the loop keeps trying. Only the most
                    // recent error is kept.
                    val result = try {
                        runtimeClient.reconcileBillingOrder(runtimeBaseUrl, identity, orderId)
                    } catch (error: Throwable) {
                        lastError = error
                        null
                    }
                    if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                    val order = result?.order
                    // Any non-null order replaces currentBillingOrder, even one still pending, so
                    // later reads see the newest server copy.
                    if (order != null) currentBillingOrder = order
                    // Terminal statuses clear the stored pending order and stop polling. Any other
                    // status, or no order at all, falls through to the in-progress message.
                    when (order?.status) {
                        "paid" -> {
                            clearPendingBillingOrder()
                            billingStatus = uiText("支付成功，Pro 权益已由服务端确认。", "Payment succeeded and Pro was verified by the server.")
                            return@launch
                        }
                        "refunded" -> {
                            clearPendingBillingOrder()
                            billingStatus = uiText("该订单已退款，权益已重新计算。", "This order was refunded and entitlement was recalculated.")
                            return@launch
                        }
                        "closed", "failed", "conflict" -> {
                            clearPendingBillingOrder()
                            billingStatus = billingOrderStatusText(order)
                            return@launch
                        }
                    }
                    billingStatus = uiText("支付结果确认中，请稍后刷新。", "Payment confirmation is in progress. Refresh shortly.")
                    if (attempt < backoff.size) delay(backoff[attempt])
                }
                // After four unresolved attempts, the last error is raised only if no order is
                // known. With an order in memory, the in-progress message stays.
                lastError?.let { if (currentBillingOrder == null) throw it }
            } catch (error: Throwable) {
                if (generation == accountDataGeneration) {
                    billingStatus = billingErrorMessage(error, uiText("订单核对暂时失败。", "Order reconciliation is temporarily unavailable."))
                }
            } finally {
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    refreshBilling()
                }
            }
        }
    }

    /**
     * Writes the id and its owner through one editor, so both keys are saved together. apply()
     * writes to disk asynchronously.
     */
    private fun persistPendingBillingOrder(orderId: String, owner: String) {
        prefs.edit()
            .putString("billing_pending_order_id", orderId)
            .putString("billing_pending_order_owner", owner)
            .apply()
    }

    /**
     * A blank stored id counts as absent, so reconcile falls back to currentBillingOrder.
     */
    private fun pendingBillingOrderId(): String? =
        prefs.getString("billing_pending_order_id", null)?.takeIf { it.isNotBlank() }

    private fun clearPendingBillingOrder() {
        prefs.edit()
            .remove("billing_pending_order_id")
            .remove("billing_pending_order_owner")
            .apply()
    }

    /**
     * Checks the exception message for known error codes and returns localized text. The first
     * matching branch wins, so branch order matters when a message contains several codes.
     */
    private fun billingErrorMessage(error: Throwable, fallback: String): String {
        val raw = error.message.orEmpty()
        return when {
            raw.contains("billing_disabled") -> uiText("会员购买暂未开放。", "Membership purchases are not open yet.")
            raw.contains("billing_account_not_allowlisted") -> uiText("当前账号尚未加入付费内测名单。", "This account is not allowlisted for billing tests.")
            raw.contains("wechat_pay_unconfigured") -> uiText("微信支付服务尚未配置完成。", "WeChat Pay is not configured yet.")
            raw.contains("APPID_MCHID_NOT_MATCH") -> uiText("当前微信支付 AppID 尚未与配置的商户号完成关联。", "This WeChat Pay AppID is not linked to the configured merchant account.")
            raw.contains("wechat_app_id_mismatch") -> uiText("支付 AppID 与当前安装包不一致，已阻止拉起支付。", "The payment AppID does not match this build. Payment was blocked.")
            // Any message containing access_token or HTTP 401 is treated as an expired session.
            raw.contains("access_token") || raw.contains("HTTP 401") -> uiText("登录状态已失效，请重新登录后再试。", "Your session expired. Sign in again.")
            raw.contains("wechat_not_installed") -> uiText("未检测到微信，请安装或更新微信后再试。", "WeChat is not installed. Install or update it and try again.")
            else -> "$fallback $raw".trim()
        }
    }

    /**
     * The status line for a billing order that ended without payment.
     */
    private fun billingOrderStatusText(order: BillingOrder): String =
        when (order.status) {
            "closed" -> uiText("订单已关闭，未产生扣款。", "The order was closed. Nothing was charged.")
            "conflict" -> uiText("订单状态存在冲突，请联系支持。", "The order is in conflict. Contact support.")
            else -> uiText("支付未完成，未开通会员。", "Payment did not complete. No membership was granted.")
        }

    private fun handleBillingResult(
        result: BillingOrderResult,
        account: AccountIdentity,
        generation: Long,
    ) {
        if (generation != accountDataGeneration || account.userId != accountUserId) {
            return
        }
        // A missing order throws here and is reported through onFailure as an order-creation failure.
        val order = (result.order ?: error("billing_order_missing"))
            .also { currentBillingOrder = it }
        // Persisted before branching, so an order whose payment launch is refused below can still be
        // reconciled later.
        persistPendingBillingOrder(order.orderId, account.userId)
        val payParameters = result.payParameters
        when {
            order.status == "paid" -> {
                clearPendingBillingOrder()
                billingStatus = uiText(
                    "支付已确认，会员权益正在刷新。",
                    "Payment is verified. Refreshing membership.",
                )
            }
            result.dryRun -> billingStatus = uiText(
                "测试订单已创建。Dry-run 不会在客户端授予 Pro。",
                "A dry-run order was created. Dry-run never grants Pro on the client.",
            )
            payParameters != null -> {
                // The launch is refused unless a configured app id matches the server's.
                val expectedAppId = ""
                check(expectedAppId.isNotBlank() && payParameters.appId == expectedAppId) {
                    "wechat_app_id_mismatch"
                }
                check(
                    payParameters.partnerId.isNotBlank() &&
                        payParameters.prepayId.isNotBlank() &&
                        payParameters.nonceStr.isNotBlank() &&
                        payParameters.timestamp.isNotBlank() &&
                        payParameters.sign.isNotBlank(),
                ) { "wechat_pay_parameters_incomplete" }
                wechatPayLaunchRequest = payParameters
                billingStatus = uiText(
                    "订单已创建，正在打开微信支付。",
                    "Order created. Opening WeChat Pay.",
                )
            }
            else -> billingStatus = uiText(
                "订单已存在，正在等待服务端核对。",
                "The order already exists and is awaiting server reconciliation.",
            )
        }
    }

    private fun finishBillingPurchase(generation: Long) {
        if (generation != accountDataGeneration) {
            return
        }
        isBillingBusy = false
        when {
            currentBillingOrder?.status == "paid" -> refreshBilling()
            // Reconciles only when no WeChat Pay launch is waiting. A paid order refreshes billing
            // instead.
            wechatPayLaunchRequest == null && pendingBillingOrderId() != null -> {
                reconcilePendingBillingOrder()
            }
        }
    }

    /**
     * Checks the error message for known server codes in order, and the first substring that
     * matches picks the user-facing text. Hourly and daily code limits share one text. For an
     * unmatched message the fallback and raw message are joined and trimmed: fallback "Failed."
     * with message "timeout" gives "Failed. timeout", and a null message gives just "Failed.".
     */
    private fun accountSecurityErrorMessage(error: Throwable, fallback: String): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("invalid_password") -> uiText("当前密码不正确。", "The current password is incorrect.")
            message.contains("too_many_password_attempts") -> uiText("当前密码连续输入错误次数过多，为了账号安全已暂时锁定，请稍后再试。", "Too many incorrect password attempts. This account is temporarily locked for its safety. Try again later.")
            message.contains("password_required") -> uiText("该账号没有登录密码，请使用短信验证码确认注销。", "This account has no password. Confirm deletion with an SMS code.")
            message.contains("verified_phone_required") -> uiText("该账号既没有登录密码也没有已验证的手机号，请联系账号支持注销。", "This account has neither a password nor a verified mobile number. Contact account support to delete it.")
            message.contains("verification_code_not_found") -> uiText("没有待确认的验证码，请先获取验证码。", "No pending verification code. Request a code first.")
            message.contains("verification_attempts_exceeded") -> uiText("验证码尝试次数过多，请重新获取。", "Too many code attempts. Request a new code.")
            message.contains("verified_email_required") -> uiText("当前账号没有已验证邮箱，请先绑定并验证邮箱。", "This account has no verified email. Bind and verify an email first.")
            message.contains("password_reset_not_available") -> uiText("该账号暂时无法用这个方式重置密码，请确认用户名、邮箱或手机号是否属于同一个账号。", "This account cannot be reset that way right now. Check that the username, email or mobile number belong to the same account.")
            message.contains("password_too_short") -> uiText("新密码至少需要 8 位。", "The new password needs at least 8 characters.")
            message.contains("email_unavailable") -> uiText("该邮箱暂时无法绑定。", "This email cannot be bound.")
            message.contains("email_already_bound") -> uiText("该邮箱已经完成绑定。", "This email is already bound.")
            message.contains("invalid_phone") -> uiText("手机号格式不正确。", "The mobile number is invalid.")
            message.contains("phone_unavailable") -> uiText("该手机号已绑定其他账号。", "This mobile number is bound to another account.")
            message.contains("phone_already_bound") -> uiText("该手机号已经完成绑定。", "This mobile number is already bound.")
            message.contains("verification_code_recently_sent") -> uiText("验证码刚刚发送，请稍后再试。", "A code was just sent. Try again shortly.")
            message.contains("verification_code_hourly_limit") || message.contains("verification_code_daily_limit") -> uiText("验证码发送次数已达上限，请稍后再试。", "Too many codes were requested. Try again later.")
            message.contains("invalid_verification_code") -> uiText("验证码不正确或已过期，请重新获取。", "The verification code is incorrect or expired. Request a new one.")
            message.contains("verification_code_expired") -> uiText("验证码已过期，请重新获取。", "The verification code has expired.")
            message.contains("invalid_access_token") -> uiText("安全会话已过期，请重新登录。", "The security session expired. Sign in again.")
            else -> "$fallback ${error.message.orEmpty()}".trim()
        }
    }

    fun saveAccountIdentity(
        userId: String,
        memoryScope: String,
        sessionId: String,
        accessToken: String,
        statusMessage: String = uiText("账号已登录，正在同步。", "Signed in. Syncing account."),
        policyUpdateRequired: Boolean = false,
        loginConsentRecorded: Boolean = false,
    ) {
        // These resets run before validation, so a rejected sign-in still clears the SMS target,
        // interactions and fact sharing.
        smsAuthCodeSentTo = null
        // Captured before the identity changes so the owner key can be compared afterwards.
        val previousOwner = chatOwnerKey()
        conversationInteractions.clear()
        memoryFactSharing.clear()
        // A pending navigation survives only a sign-in from guest mode; it is restored at the end,
        // so a signed-in user switching accounts loses it.
        val pending = pendingNavigation.takeIf { isGuestMode }
        val nextUserId = userId.trim()
        // A blank memory scope falls back to the trimmed user id.
        val nextMemoryScope = memoryScope.trim().ifBlank { nextUserId }
        val nextSessionId = sessionId.trim()
        if (nextUserId.isBlank() || nextSessionId.isBlank()) {
            accountSaveStatus = uiText("请输入用户名和密码。", "Enter username and password.")
            return
        }
        // The token is only checked for blankness here, and it is trimmed when stored below.
        val nextAccessToken = accessToken.ifBlank {
            accountSaveStatus = uiText("登录未取得安全会话，请重新登录。", "Sign-in did not return a security session. Sign in again.")
            return
        }
        sendScope.coroutineContext.cancelChildren()
        isSending = false
        pendingInput = ""
        runtimeStatusText = null
        runtimeStreamPreview = null
        accountUserId = nextUserId
        companionNameGeneration += 1
        accountMemoryScope = nextMemoryScope
        accountSessionId = nextSessionId
        accountAccessToken = nextAccessToken.trim()
        // A required policy update forces re-acceptance and wins over consent recorded during this
        // login. With neither flag set, the stored legal state stays untouched.
        if (policyUpdateRequired) {
            legalPolicyUpdatePending = true
            legalRequiredAccepted = false
            prefs.edit().putBoolean("legal_policy_update_pending", true).putBoolean("legal_required_accepted", false).apply()
        } else if (loginConsentRecorded) {
            legalPolicyUpdatePending = false
            legalRequiredAccepted = true
            prefs.edit().putBoolean("legal_required_accepted", true).remove("legal_policy_update_pending").putString("legal_policy_version", "2026-10-26-store-v2").apply()
        }
        // The access token goes to the vault, not to the plain preferences written below.
        AccountAccessTokenVault.write(appContext, accountAccessToken)
        if (accountMode == AccountMode.Guest) accountMode = AccountMode.Registered
        // Scoped UI state is reset and privacy locked only when the owner actually changed, so
        // signing in again as the same owner keeps the current view.
        if (previousOwner != chatOwnerKey()) {
            resetAccountScopedUiState()
            lockPrivacyNow()
        }
        prefs.edit()
            .putString("account_user_id", nextUserId)
            .putString("account_memory_scope", nextMemoryScope)
            .putString("account_session_id", nextSessionId)
            .putString("account_mode", accountMode.key)
            .apply()
        // Background sync consent is read per user. Without consent both unique work names are
        // cancelled, so sync left scheduled by a previous account stops.
        backgroundSyncEnabled = userHasBackgroundSyncConsent(prefs, nextUserId)
        if (backgroundSyncEnabled) scheduleOptInBackgroundSync(appContext) else {
            WorkManager.getInstance(appContext).apply {
                cancelUniqueWork("avatar-background-sync-opt-in")
                cancelUniqueWork("avatar-reminder-background-sync-now")
            }
        }
        resetQrLoginUiState()
        accountSaveStatus = statusMessage
        showStandaloneAuthEntry = false
        prefs.edit().putBoolean("auth_entry_dismissed", true).apply()
        // Consented services start directly only when consent was recorded in this login with no
        // pending policy update; otherwise the account is refreshed.
        if (loginConsentRecorded && !policyUpdateRequired) startConsentedServices() else refreshSignedInAccountAfterEntry()
        pendingNavigation = pending
        refreshFirstMeeting()
        // Incremented last, after every other field has its new value.
        authCompletionSequence += 1
    }

    fun logoutAccount() {
        smsAuthCodeSentTo = null
        conversationInteractions.clear()
        memoryFactSharing.clear()
        // Read before the mode switch so the comparison below can detect the owner change.
        val previousOwner = chatOwnerKey()
        accountMode = AccountMode.Guest
        accountUserId = "android-mvp-user"
        accountMemoryScope = "android-mvp-user"
        accountSessionId = "android-mvp-session"
        // Guest mode uses fixed ids and an empty token; the vault copy is cleared separately
        // below.
        accountAccessToken = ""
        backgroundSyncEnabled = false
        WorkManager.getInstance(appContext).apply {
            cancelUniqueWork("avatar-background-sync-opt-in")
            cancelUniqueWork("avatar-reminder-background-sync-now")
        }
        if (previousOwner != chatOwnerKey()) resetAccountScopedUiState()
        AccountAccessTokenVault.clear(appContext)
        accountSyncStatus = null
        accountSecurityStatus = null
        accountProfile = null
        clearContactAuthorization()
        accountSecurityMessage = null
        engagementSummary = null
        engagementLedger = emptyList()
        engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
        billingOverview = null
        // The entitlement job is cancelled before the entitlement is cleared, so a late result
        // cannot refill it after logout.
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null
        selectedBillingProductId = null
        currentBillingOrder = null
        wechatPayLaunchRequest = null
        billingStatus = uiText("登录后可查看会员状态。", "Sign in to view membership status.")
        // Setting auth_entry_dismissed back to false makes the standalone sign-in entry appear
        // again on the next launch.
        prefs.edit()
            .putString("account_user_id", "android-mvp-user")
            .putString("account_memory_scope", "android-mvp-user")
            .putString("account_session_id", "android-mvp-session")
            .putString("account_mode", AccountMode.Guest.key)
            .putBoolean("auth_entry_dismissed", false)
            .apply()
        showStandaloneAuthEntry = true
        selectedTab = AppTab.Chat
        resetQrLoginUiState()
        accountSaveStatus = uiText("已退出登录。", "Signed out.")
        // Chat sessions are reloaded for the guest owner now in effect.
        loadChatSessionsForCurrentOwner()
        lockPrivacyNow()
    }

    /**
     * Returns true only for an HTTP unauthorized error while signed in. The expired-session text
     * is set after logoutAccount, overwriting its "Signed out" status.
     */
    internal fun handleExpiredAccountSession(error: Throwable): Boolean {
        if (!error.isHttpUnauthorized() || isGuestMode) return false
        logoutAccount()
        accountSaveStatus = uiText("登录状态已失效，请重新登录。", "Your sign-in has expired. Please sign in again.")
        return true
    }

    /**
     * Account, base URL, owner key, generation and preference key are all captured before launch,
     * so the task keeps them even if the account changes meanwhile.
     */
    fun saveCustomAvatar(sourceUri: Uri, cropScale: Float = 1f) {
        if (isGuestMode || privacyLocked || isMinorProtectionActive()) return
        val account = currentAccount()
        val baseUrl = runtimeBaseUrl
        val expectedOwner = avatarOwnerKey(baseUrl, accountUserId)
        val expectedGeneration = accountDataGeneration
        val preferenceKey = avatarPhotoPreferenceKey()
        viewModelScope.launch { SaveCustomAvatarJob(account, this@AvatarViewModel, sourceUri, cropScale, expectedGeneration, expectedOwner, preferenceKey).run() }
    }

    /**
     * A separate avatar path is stored for each owner key built from the base URL and user id.
     */
    private fun avatarPhotoPreferenceKey(): String =
        "custom_avatar_path." + avatarOwnerKey(runtimeBaseUrl, accountUserId)

    /**
     * Guest mode binds every controller with a null account and shows no local avatar; a signed-in
     * user first has any legacy avatar migrated.
     */
    private fun bindAvatarCommerce() {
        chatWelcomeVisible = false
        if (!isGuestMode) migrateLegacyAvatar(prefs, runtimeBaseUrl, accountUserId)
        localAvatarPath = if (isGuestMode) null else prefs.getString(avatarPhotoPreferenceKey(), null)
        val account = if (isGuestMode) null else currentAccount()
        avatarCommerce.bind(runtimeBaseUrl, account)
        benefitCommerce.bind(runtimeBaseUrl, account)
        commerceHistory.bind(runtimeBaseUrl, account)
        commerceReferral.bind(runtimeBaseUrl, account)
        firstMeetingCompleted = readFirstMeetingCompleted()
        // The companion name is stored per preference key and defaults to the built-in name.
        companionDisplayName = prefs.getString(companionNamePreferenceKey(), null) ?: uiText("小伴", "Banivia")
    }

    fun refreshAvatarCommerce() {
        bindAvatarCommerce()
        // Binding always happens, even when the gate blocks the refresh, so controller state
        // tracks the current account.
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) avatarCommerce.refresh()
    }

    fun refreshBenefitCommerce() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) benefitCommerce.refresh()
    }

    fun refreshCommerceHistory() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) commerceHistory.refresh()
    }

    fun refreshCommerceReferral() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) commerceReferral.refresh()
    }

    /**
     * A guest gets an identity built from guestId with an empty token. For a signed-in user, blank
     * fields are replaced by the fixed default ids and the token is passed through unchanged.
     */
    internal fun currentAccount(): AccountIdentity {
        if (isGuestMode) return AccountIdentity(guestId, guestId, "guest", "")
        return AccountIdentity(
            sessionId = accountSessionId.trim().ifBlank { "android-mvp-session" },
            userId = accountUserId.trim().ifBlank { "android-mvp-user" },
            memoryScope = accountMemoryScope.trim().ifBlank { "android-mvp-user" },
            accessToken = accountAccessToken,
        )
    }

    /**
     * Yields e.g. "guest:g1" or "account:u42:scopeA"; because the memory scope is part of the key,
     * one user under two scopes gets two separate session sets.
     */
    internal fun chatOwnerKey(): String =
        if (isGuestMode) "guest:${guestId}" else currentAccount().let { "account:${it.userId}:${it.memoryScope}" }

    /**
     * Runs whenever the account context changes: pending jobs and writes are cancelled first so
     * none can repopulate fields, both generation counters advance, and then every field returns
     * to its empty or sign-in-prompt default.
     */
    private fun resetAccountScopedUiState() {
        cancelAccountPreferenceWrites()
        resetQrLoginUiState()
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null
        companionNameGeneration += 1
        sharingCountJob?.cancel()
        sharingCountJob = null
        sharingAuthorizedCount = null
        bindAvatarCommerce()
        conversationInteractions.clear()
        memoryFactSharing.clear()
        cancelConversationNavigation()
        accountDataGeneration += 1
        namingPreferences = null
        namingOnboardingVisible = false
        namingOnboardingStep = 1
        isLoadingNamingPreferences = false
        isSavingNamingPreferences = false
        namingError = null
        namingOperationPayload = null
        namingOperationId = null
        showChatStarterGuide = false
        companionDisplayName = uiText("小伴", "Banivia")
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null

        // Stops in-flight sends before the sending flag and input are cleared, so the UI shows no
        // send in progress.
        sendScope.coroutineContext.cancelChildren()
        isSending = false
        pendingInput = ""
        runtimeStatusText = null
        runtimeStreamPreview = null
        memoryClassificationPollingJob?.cancel()
        memoryClassificationPollingJob = null
        companionState = null
        companionStateError = null
        companionStateNotice = null
        accountSyncStatus = null
        accountSecurityStatus = null
        accountSecurityMessage = null
        chatError = null
        lastTaskId = null
        pendingConfirmation = null
        isConfirming = false
        proactivePreferences = null
        proactivePreferencesStatus = uiText("登录后读取主动陪伴设置。", "Sign in to load proactive companion settings.")
        isSavingProactivePreferences = false
        // A fresh default badge rather than null, so badge readers always get an object.
        relationshipMemoryBadge = RelationshipMemoryBadge(enabled = false, pendingCount = 0, unreadCount = 0)
        isSavingRelationshipMemorySettings = false
        relationshipMemoryStatus = uiText("登录后读取关系记忆发现设置。", "Sign in to load relationship memory settings.")
        reminders = emptyList()
        goals = emptyList()
        selectedGoalIndex = 0
        memoryOverview = null
        memoryReviews = emptyList()
        stableMemoryFacts = emptyList()
        hiddenMemoryDraftKeys = emptySet()
        busyMemoryDraftKeys = emptySet()
        stagedMemoryDraftOwners.clear()
        resolvedMemoryDraftKeys = emptySet()
        busyStableMemoryFactIds = emptySet()
        memoryImportText = ""
        memoryImportStatus = uiText("Paste background notes to generate memory drafts for review.", "Paste background notes to generate memory drafts for review.")
        isImportingMemory = false
        isApplyingMemory = false
        interestCards = emptyList()
        interestBookmarks = emptyList()
        interestCardsQuota = null
        interestCardsRecordId = null
        // An empty summary object, not null, after reset.
        interestSubscriptionSummary = InterestSubscriptionSummary(emptyList())
        busyInterestCardIds = emptySet()
        expandingInterestCardIds = emptySet()
        savingInterestCardIds = emptySet()
        overviewError = null
        isRefreshingOverview = false
        isRefreshingCompanionState = false
        isAccountSecurityBusy = false
        engagementSummary = null
        engagementLedger = emptyList()
        engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
        isLoadingEngagement = false
        isBillingBusy = false
        billingReconcileRequested = false
        // A pending billing order that belongs to another account is dropped.
        val pendingOwner = prefs.getString("billing_pending_order_owner", null)
        // When no owner is stored, the pending order is kept.
        if (pendingOwner != null && pendingOwner != accountUserId) {
            clearPendingBillingOrder()
        }
    }

    /**
     * Returns the runtime id already stored on the matching local session when there is one;
     * otherwise it derives an id from the user and chat ids. Only sessions owned by the current
     * chatOwnerKey are matched, whatever account is passed.
     */
    internal fun runtimeConversationSessionId(account: AccountIdentity, chatSessionId: String): String {
        val localSession = chatSessions.firstOrNull {
            it.id == chatSessionId && it.ownerKey == chatOwnerKey()
        }
        localSession?.runtimeSessionId?.let { return it }
        // Falls back from userId to memoryScope to "android" when each is blank.
        val userPart = account.userId.ifBlank { account.memoryScope }.ifBlank { "android" }
        // Any character outside letters, digits, underscore and dash becomes "_", e.g. "a.b@c"
        // becomes "a_b_c"; with the 72 cap below, ids stay at most 48+1+72 = 121 characters, e.g.
        // "a_b_c_chat_x1".
        val safeUser = userPart.replace(Regex("[^A-Za-z0-9_-]"), "_").take(48)
        val safeChat = chatSessionId.ifBlank { "android-mvp-session" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(72)
        return "${safeUser}_${safeChat}"
    }

    /**
     * Builds an empty session in memory only; the id is "chat_" plus the 32 hex digits of a random
     * UUID with dashes removed, and both timestamps share one clock reading.
     */
    private fun newChatSessionRecord(ownerKey: String = chatOwnerKey()): ChatSession {
        val now = System.currentTimeMillis()
        return ChatSession(
            id = "chat_${UUID.randomUUID().toString().replace("-", "")}",
            title = defaultChatSessionTitleSafe(),
            createdAt = now,
            updatedAt = now,
            messageCount = 0,
            lastMessagePreview = noChatMessagesText(),
            ownerKey = ownerKey,
        )
    }

    /**
     * Replaces chatSessions and messages with the current owner's stored data; as a side effect it
     * deletes empty sessions from the store and rewrites those whose count or preview changed.
     */
    private fun loadChatSessionsForCurrentOwner() {
        val key = chatOwnerKey()
        val sessions = chatSessionStore.loadSessions()
            .filter { it.ownerKey == key }
            .mapNotNull { session ->
                val stored = persistableChatMessages(chatSessionStore.loadMessages(session.id))
                // Sessions whose messages are all non-persistable are removed from the store for
                // good, not just hidden.
                if (stored.isEmpty()) {
                    chatSessionStore.deleteSession(session.id)
                    null
                } else {
                    // The preview collapses whitespace runs and trims, then keeps 96 chars, e.g.
                    // "hi\n   there " becomes "hi there".
                    session.copy(
                        messageCount = stored.size,
                        lastMessagePreview = stored.last().text.replace(Regex("\\s+"), " ").trim().take(96),
                    ).also { refreshed ->
                        if (refreshed != session) chatSessionStore.upsertSession(refreshed)
                    }
                }
            }
            .sortedWith(chatSessionSortComparator())
        chatSessions.clear()
        // With nothing stored, a new unsaved session becomes active and the runtime is asked to
        // restore recent sessions for this owner instead of syncing.
        if (sessions.isEmpty()) {
            val first = newChatSessionRecord(key)
            chatSessions.add(first)
            activeChatSessionId = first.id
            messages.clear()
            restoreRecentChatSessionsFromRuntimeIfNeeded(key)
        } else {
            chatSessions.addAll(sessions)
            // The first session after sorting becomes active, and its messages are loaded without
            // the legacy welcome message.
            activeChatSessionId = sessions.first().id
            messages.clear()
            messages.addAll(chatSessionStore.loadMessages(sessions.first().id).withoutLegacyChatWelcomeMessage())
            // Persisted before syncing so the store matches what is shown.
            persistActiveChatSession()
            syncActiveChatSessionWithRuntime()
        }
    }

    /**
     * Skipped for guests and when no active session exists; account, base URL and generation are
     * captured before launch so the later check compares against the values the request used.
     */
    internal fun syncActiveChatSessionWithRuntime() {
        if (isGuestMode) return
        val sessionId = activeChatSessionId?.takeIf { it.isNotBlank() } ?: return
        val generation = accountDataGeneration
        val account = currentAccount()
        val baseUrl = runtimeBaseUrl
        val runtimeSessionId = runtimeConversationSessionId(account, sessionId)
        viewModelScope.launch {
            // Only user and assistant roles are kept, up to 300 messages; any fetch failure ends
            // the coroutine silently with local messages untouched.
            val runtimeMessages = runCatching {
                runtimeClient.conversationMessages(
                    baseUrl = baseUrl,
                    account = account,
                    sessionId = runtimeSessionId,
                    limit = 300,
                ).filter { message ->
                    (message.role == "user" || message.role == "assistant") &&
                        !isLegacyChatWelcomeMessage(message.toChatMessage())
                }
            }.getOrNull() ?: return@launch
            // Results are dropped if the account, runtime or active session changed meanwhile.
            if (!canApplyRuntimeSync(generation, account, baseUrl) || activeChatSessionId != sessionId) return@launch
            // The merge result carries both the combined list and the local messages the runtime
            // lacks.
            val merged = mergeChatMessages(messages.toList(), runtimeMessages)
            // Messages are rewritten and persisted only when the merge changed them, avoiding
            // needless store writes.
            if (merged.messages != messages.toList()) {
                messages.clear()
                messages.addAll(merged.messages.withoutLegacyChatWelcomeMessage())
                persistActiveChatSession()
            }
            if (merged.missingRemotely.isNotEmpty()) {
                // Local messages the runtime lacks are uploaded; failures are ignored.
                runCatching {
                    runtimeClient.backfillConversationMessages(baseUrl, account, runtimeSessionId, merged.missingRemotely)
                }
            }
        }
    }

    /**
     * True only when nothing has changed since launch: same generation, account and base URL. It
     * is also false while the privacy lock or minor protection is active, so runtime data is not
     * applied then.
     */
    private fun canApplyRuntimeSync(generation: Long, account: AccountIdentity, baseUrl: String): Boolean {
        return generation == accountDataGeneration &&
            account == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()
    }

    /**
     * Account, generation and base URL are captured before launching, so the coroutine compares
     * against the values the restore started with rather than live ones.
     */
    private fun restoreRecentChatSessionsFromRuntimeIfNeeded(ownerKey: String) {
        if (isGuestMode) return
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
                            runtimeSessionId = session.id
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
                chatSessionStatus = uiText(
                        "已从账号同步恢复最近会话。",
                        "Restored recent sessions from your account."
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
                    persistableChatMessages(chatSessionStore.loadMessages(session.id)).isEmpty()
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
        chatSessionStatus = newChatSessionCreatedText()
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
        chatSessionStatus = null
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
        pendingInput = uiText(
                "帮我推进这个目标：$goalPrompt。下一步我该做什么？",
                "Help me move this goal forward: $goalPrompt. What should I do next?"
            )
        selectedTab = AppTab.Chat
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
        chatSessionStatus = chatSessionDeletedText()
    }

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

    private fun sendRuntimeMessage(text: String, prefix: String?, addUserBubble: Boolean = true) {
        // A reply may only be committed while the privacy, protection, account and runtime state
        // that the request was sent under is still current.
        fun canCommitResponse(
            requestProtectionGeneration: Long,
            requestAccountGeneration: Long,
            requestAccount: AccountIdentity,
            requestBaseUrl: String
        ): Boolean =
            !privacyLocked && !isMinorProtectionActive() &&
                requestProtectionGeneration == protectionGeneration &&
                requestAccountGeneration == accountDataGeneration &&
                requestAccount == currentAccount() &&
                requestBaseUrl == runtimeBaseUrl

        // Nothing is sent at all while privacy lock or minor protection is on.
        if (privacyLocked || isMinorProtectionActive()) return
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
        isSending = true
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
                            id = historyMessageIds.first()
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
            isSending = false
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
        if (isMinorProtectionActive()) return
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

    private suspend fun conversationInteractionWithSignInCheck(
        context: ConversationInteractionContext,
        method: String,
        path: String,
        payload: JSONObject?
    ): InteractionRequestResult {
        val result = runtimeClient.conversationInteractionRequest(context, method, path, payload)
        // Signs out only if the 401 belongs to the current interaction context. A stale context's 401
        // is just returned.
        if (result.status == 401 && context == conversationInteractions.contextKey) {
            logoutAccount()
            accountSaveStatus = uiText(
                "登录状态已失效，请重新登录。",
                "Your sign-in has expired. Please sign in again."
            )
        }
        return result
    }

    /**
     * A reminder's key for the hidden set: its id, or its title and due time when it has none.
     */
    private fun localKey(reminder: ReminderItem): String =
        reminder.id?.takeIf { it.isNotBlank() } ?: "${reminder.title}|${reminder.dueAt.orEmpty()}"

    /**
     * A goal's key for local edits: its id, or its title when it has none.
     */
    private fun localKey(goal: GoalItem): String = goal.id?.takeIf { it.isNotBlank() } ?: "local:${goal.title}"

    private fun newChatSessionCreatedText(): String = uiText("已新建对话。", "New chat started.")

    private fun chatSessionDeletedText(): String = uiText("对话已删除。", "Chat deleted.")

    private fun chatSessionRenamedText(): String = uiText("对话已重命名。", "Chat renamed.")

    private fun chatSessionPinnedText(pinned: Boolean): String =
        if (pinned) uiText("对话已置顶。", "Chat pinned.") else uiText("已取消置顶。", "Chat unpinned.")

    /**
     * The chat error line for a failed send: an expired sign-in, a refused request or anything
     * else with its message.
     */
    private fun chatSendErrorMessage(error: Throwable): String =
        when {
            isHttpUnauthorized(error) -> uiText("登录状态已失效，请重新登录。", "Your sign-in has expired. Please sign in again.")
            error is RuntimeHttpException && error.statusCode == 429 -> uiText("发送太频繁，请稍后再试。", "Too many messages. Try again shortly.")
            else -> uiText("发送失败：${error.message.orEmpty()}", "Send failed: ${error.message.orEmpty()}")
        }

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
            lastMessagePreview = chatSessionPreview(),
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
        isResolvingQrLogin = true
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
                if (isQrScanCurrent(attempt)) isResolvingQrLogin = false
            }
        }
    }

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
        isApprovingQrLogin = true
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
                    account = identity,
                    androidDeviceId = deviceId,
                    androidDeviceName = deviceName,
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
                    isApprovingQrLogin = false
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
        isResolvingQrLogin = false
        isApprovingQrLogin = false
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

    /**
     * The error line when a scanned Web login code could not be verified: expired or unknown
     * codes, an unreachable runtime, or the failure's own message.
     */
    private fun qrLoginStatusMessageFor(error: Throwable, candidate: QrLoginCandidate, baseUrl: String): String =
        when {
            error is RuntimeHttpException && (error.statusCode == 404 || error.statusCode == 410) ->
                uiText("二维码已过期或不存在，请在网页刷新后重新扫码。", "This QR code expired or is unknown. Refresh it in the browser and scan again.")
            baseUrl.isBlank() -> uiText("尚未设置服务地址，无法验证二维码。", "No service address is set, so the QR code cannot be verified.")
            else -> uiText("二维码验证失败：${error.message.orEmpty()}", "Could not verify the QR code: ${error.message.orEmpty()}")
        }

    /**
     * The error line when approving a Web login failed or its outcome is unknown.
     */
    private fun qrLoginApproveMessage(error: Throwable): String =
        when {
            isHttpUnauthorized(error) -> uiText("登录状态已失效，请重新登录后再确认。", "Your sign-in has expired. Sign in again, then approve.")
            error is RuntimeHttpException && (error.statusCode == 404 || error.statusCode == 410) ->
                uiText("二维码已过期，请在网页刷新后重新扫码。", "This QR code expired. Refresh it in the browser and scan again.")
            else -> uiText("网页登录确认失败：${error.message.orEmpty()}", "Web login approval failed: ${error.message.orEmpty()}")
        }

    /**
     * onSubmitted is called only after the feedback itself was accepted, even when the screenshot
     * upload then fails. It is never called when submission throws.
     */
    fun submitBetaFeedback(
      type: String,
      content: String,
      contact: String,
      allowFollowUp: Boolean,
      attachDiagnostics: Boolean,
      attachRecentContext: Boolean,
      screenshot: FeedbackScreenshotPayload? = null,
      onSubmitted: (FeedbackSubmitResult) -> Unit,
    ) {
    	// Trimming first means whitespace-only content is rejected here and never sent.
    	val normalizedContent = content.trim()
        if (normalizedContent.isBlank()) {
          feedbackStatus = uiText(
            "请先填写反馈内容。",
            "Enter feedback details first.",
          )
          return
        }
        // The blank check runs before this guard, so blank input still updates the status while a
        // submission is in flight.
        if (isSubmittingFeedback) return
        isSubmittingFeedback = true
        feedbackStatus = uiText("正在提交反馈...", "Submitting feedback...")
        val identity = currentAccount()
        val diagnostics = feedbackDiagnostics()
        val recentContext = feedbackRecentContext()
        val androidId = stableAndroidDeviceId()
        // A new random ID is made on every call, so calling again after a failure sends a
        // different client submission ID.
        val submissionId = "android-${UUID.randomUUID()}"
        viewModelScope.launch {
          try {
            // Content is capped at 4000 characters and the trimmed contact at 200. Any exception
            // thrown here skips the screenshot and goes to the catch block.
            val result =
              runtimeClient.submitFeedback(
                baseUrl = runtimeBaseUrl,
                type = type,
                content = normalizedContent.take(4000),
                contact = contact.trim().take(200),
                allowFollowUp = allowFollowUp,
                attachDiagnostics = attachDiagnostics,
                attachRecentContext = attachRecentContext,
                diagnostics = diagnostics,
                recentContext = recentContext,
                account = identity,
                accountMode = accountMode,
                androidDeviceId = androidId,
                clientSubmissionId = submissionId,
              )
            // A screenshot failure never fails the whole submission: runCatching turns it into a
            // value that only changes the status text.
            val screenshotError =
              if (screenshot != null) {
                runCatching {
                  val uploaded =
                    runtimeClient.uploadFeedbackScreenshot(
                      baseUrl = runtimeBaseUrl,
                      feedbackId = result.feedbackId,
                      mimeType = screenshot.mimeType,
                      imageBase64 = screenshot.imageBase64,
                      originalName = screenshot.originalName,
                      accessToken = identity.accessToken,
                    )
                  // check turns a false return into an IllegalStateException, so a rejected upload
                  // and a thrown error are handled the same way.
                  check(uploaded) { "feedback_screenshot_upload_failed" }
                }.exceptionOrNull()
              } else {
                null
              }

            onSubmitted(result)
            // For an ISO-style timestamp, replacing 'T' and keeping 16 characters leaves the date
            // plus hours and minutes. A null value becomes empty, and the time clause is then left
            // out.
            val createdAt = result.createdAt?.replace('T', ' ')?.take(16).orEmpty()
            feedbackStatus =
              if (screenshotError == null) {
                uiText(
                  "已收到您的反馈。编号：${result.feedbackId}" +
                    if (createdAt.isBlank()) "" else "；提交时间：$createdAt",
                  "Your submission was received. ID: ${result.feedbackId}" +
                    if (createdAt.isBlank()) "" else "; submitted: $createdAt",
                )
              } else {
                uiText(
                  "反馈已收到，编号：${result.feedbackId}；截图上传失败。如需补充证据，请发送至 support@mail.example。",
                  "The submission was received as ${result.feedbackId}, but the screenshot upload failed. Send additional evidence to support@mail.example.",
                )
              }
          } catch (error: Throwable) {
            // The server or client error message is shown as is when present. The generic text is
            // used only when the message is null.
            feedbackStatus = error.message ?: uiText("反馈、投诉或举报提交失败。", "Submission failed.")
          } finally {
            isSubmittingFeedback = false
          }
        }
    }

    fun testLlmConnection(
      enabled: Boolean,
      mode: String,
      baseUrl: String,
      modelName: String,
    ) {
    	llmTestStatus = uiText("正在测试大模型联通...", "Testing LLM connection...")
        val targetUrl = runtimeBaseUrl
        val identity = currentAccount()
        // When the router is disabled or the mode is blank, the test falls back to mode "llm".
        val testMode = if (enabled && mode.isNotBlank()) mode else "llm"
        val testBaseUrl = baseUrl.trim()
        val testModel = modelName.trim()
        viewModelScope.launch {
          // Unlike identity, guestState() and stableAndroidDeviceId() are evaluated inside the
          // coroutine.
          runCatching {
            runtimeClient.testLlmConnection(
              baseUrl = targetUrl,
              account = identity,
              accountMode = accountMode,
              guestState = if (isGuestMode) guestState() else null,
              androidDeviceId = stableAndroidDeviceId(),
              responseMode = testMode,
              llmBaseUrl = testBaseUrl,
              llmModel = testModel,
              deviceContext = deviceContext,
            )
          }
            .onSuccess { result ->
              llmTestStatus =
                if (result.llmUsed == true) {
                  uiText("大模型已验证联通", "LLM connectivity verified")
                } else {
                  // A null or blank reason is shown as "unknown".
                  val reason = result.llmReason?.takeIf { it.isNotBlank() } ?: "unknown"
                  uiText("本次未实际调用大模型：$reason", "LLM was not actually used: $reason")
                }
              // Health is refreshed only after a successful test, never after a failure.
              refreshHealth()
            }
            .onFailure {
              val reason = it.message ?: uiText("大模型连接测试失败。", "LLM connection test failed.")
              llmTestStatus = uiText("大模型连接测试失败：$reason", "LLM connection test failed: $reason")
            }
        }
    }

    fun refreshHealth() {
        val baseUrl = runtimeBaseUrl
        isCheckingHealth = true
        healthError = null
        viewModelScope.launch {
            refreshHealth(baseUrl)
        }
    }

    private suspend fun refreshHealth(targetUrl: String) {
        val result = runCatching { runtimeClient.health(targetUrl) }
        result.onSuccess {
            // The URL may have changed while the check ran; only the current URL's result is applied.
            if (targetUrl == runtimeBaseUrl) {
                health = it
                lastHealthUrl = targetUrl
                healthError = null
                runtimeSaveStatus = uiText("连接成功：$targetUrl", "Connected: $targetUrl")
            }
        }
        result.onFailure { error ->
            if (targetUrl == runtimeBaseUrl) {
                health = null
                lastHealthUrl = targetUrl
                healthError = error.message
                    ?: uiText("Unable to connect to the service.", "Unable to connect to the service.")
                runtimeSaveStatus = uiText("连接失败：$targetUrl", "Connection failed: $targetUrl")
            }
        }
        // A stale check leaves the flag to the current URL's request.
        if (targetUrl == runtimeBaseUrl) {
            isCheckingHealth = false
        }
    }

    fun refreshCompanionState() {
      // In guest mode all companion state is cleared and no request is made.
      if (isGuestMode) {
        companionState = null
        companionStateError = null
        companionStateNotice = null
        isRefreshingCompanionState = false
        return
      }

      val baseUrl = runtimeBaseUrl
      val identity = currentAccount()
      val ownerKey = chatOwnerKey()
      val generation = accountDataGeneration
      isRefreshingCompanionState = true
      companionStateError = null
      viewModelScope.launch {
        refreshCompanionState(baseUrl, generation, ownerKey, identity)
      }
    }

    private suspend fun refreshCompanionState(
        targetUrl: String,
        requestGeneration: Long,
        requestOwnerKey: String,
        account: AccountIdentity
    ) {
        // Each branch rechecks the URL, generation and owner, since any of them can change while this
        // call is suspended.
        runCatching { runtimeClient.companionState(targetUrl, account) }
            .onSuccess { nextState ->
                if (
                    targetUrl == runtimeBaseUrl &&
                    requestGeneration == accountDataGeneration &&
                    requestOwnerKey == chatOwnerKey()
                ) {
                    companionState = nextState
                    companionStateError = null
                    companionStateNotice = null
                }
            }
            .onFailure { error ->
                // 先处理账号会话失效，不把它误报成接口缺失。
                if (
                    targetUrl == runtimeBaseUrl &&
                    requestGeneration == accountDataGeneration &&
                    requestOwnerKey == chatOwnerKey()
                ) {
                    // An expired session clears the state and shows no error or notice from this
                    // screen.
                    if (handleExpiredAccountSession(error)) {
                        companionState = null
                        companionStateError = null
                        companionStateNotice = null
                    } else if (isHttpNotFound(error)) {
                        // 服务端没有该接口时，回退到本地构建的状态。
                        companionState = buildLocalCompanionStateFallback()
                        companionStateError = null
                        companionStateNotice = uiText(
                            "服务已连接，当前首页会汇总提醒、目标和记忆数据。",
                            "Service is connected. Home currently summarizes reminders, goals, and memory data."
                        )
                    } else {
                        // Any other failure clears the state. The fallback text is the same in both
                        // languages.
                        companionState = null
                        companionStateError = error.message ?: uiText(
                            "Unable to read companion-state.",
                            "Unable to read companion-state."
                        )
                        companionStateNotice = null
                    }
                }
            }
        // 只有当前网关代际允许写入结果后才结束刷新，避免切账号后旧请求提前释放。
        if (
            targetUrl == runtimeBaseUrl &&
            requestGeneration == accountDataGeneration &&
            requestOwnerKey == chatOwnerKey()
        ) {
            isRefreshingCompanionState = false
        }
    }

    /**
     * Builds a summary from local data. The reminder count includes reminders with a null status
     * or one of pending, confirmed or scheduled. The review count adds 1 for a pending memory job
     * to the pending reviews, so a pending job plus 2 pending reviews gives 3.
     */
    private fun buildLocalCompanionStateFallback(): CompanionState {
      val focus = focusedActiveGoal(goals)
      return CompanionState(
        health?.ok == true,
        health?.ok == true,
        health?.personaVersion,
        focus?.title,
        focus?.nextStep,
        reminders.count { it.status == null || it.status in setOf("pending", "confirmed", "scheduled") },
        (if (memoryOverview?.pendingJobId != null) 1 else 0) +
          memoryReviews.count { it.status == null || it.status == "pending" },
        focus?.nextStep,
        "calm",
        proactivePausedLocal,
        true,
        memoryOverview != null,
        "not_supported",
        listOf(
          uiText(
            "服务暂未提供完整的陪伴状态，当前显示汇总信息。",
            "Full companion status is not available from the service yet. Showing a summary.",
          ),
        ),
        null,
      )
    }

    fun sendMessage() {
      val trimmedInput = pendingInput.trim()
      // Empty input or an in-flight send returns without changing anything.
      if (trimmedInput.isEmpty() || isSending) return
      val localNavigationRequest =
        runtimeAccessPolicy.navigationEnabled &&
          isNavigationTransportCandidate(trimmedInput)
      // Local navigation requests skip the guest and generation checks. The starter guide is
      // dismissed only once sending will go ahead.
      if (!localNavigationRequest && !ensureGuestCanSend()) return
      if (!localNavigationRequest && !ensureGenerationAllowed()) return
      dismissChatStarterGuide()
      sendRuntimeMessage(trimmedInput, null)
    }

    fun createGoalFromIdea(title: String) {
        val cleanTitle = title.trim()
        // Trimming first means input of only spaces returns with no state change, and a send
        // already in flight blocks a new save.
        if (cleanTitle.isBlank() || isSending) return
        // Guests are sent to the account hub instead of saving, before any generation check or
        // network call.
        if (isGuestMode) {
            chatError = uiText(
                "\u6e38\u5ba2\u6a21\u5f0f\u4e0d\u4f1a\u4fdd\u5b58\u76ee\u6807\u3002\u767b\u5f55\u540e\u53ef\u4ee5\u628a\u8fd9\u4ef6\u4e8b\u8bb0\u5f55\u5230\u76ee\u6807\u9875\u3002",
                "Guest mode does not save goals. Sign in to save this to Goals."
            )
            requestedAccountSection = AccountSection.AccountHub
            selectedTab = AppTab.Account
            return
        }
        if (!ensureGenerationAllowed("goal")) return
        val account = currentAccount()
        // This is set before the launch so progress shows at once; the failure branch clears it,
        // while the success branch calls refreshOverview instead of clearing it here.
        isRefreshingOverview = true
        overviewError = null
        viewModelScope.launch {
            runCatching {
                runtimeClient.saveGoal(runtimeBaseUrl, account, cleanTitle)
            }.onSuccess { saved ->
                if (saved != null) {
                    // Put the saved goal first, replacing any earlier entry with the same id.
                    goals = listOf(saved) + goals.filterNot { it.id != null && it.id == saved.id }
                    // A blank originalTitle such as "  " falls back to the trimmed input, so the
                    // prefilled chat prompt always names a title.
                    val goalTitle = saved.originalTitle?.takeIf { it.isNotBlank() } ?: cleanTitle
                    pendingInput = uiText(
                        "\u5e2e\u6211\u63a8\u8fdb\u8fd9\u4e2a\u76ee\u6807\uff1a$goalTitle\u3002\u4e0b\u4e00\u6b65\u6211\u8be5\u505a\u4ec0\u4e48\uff1f",
                        "Help me move this goal forward: $goalTitle. What should I do next?"
                    )
                    selectedTab = AppTab.Chat
                    chatError = null
                    // The follow-up starts only when the saved goal has an id, and its own launch
                    // returns at once, so refreshOverview below does not wait for it.
                    saved.id?.let { goalId ->
                        viewModelScope.launch {
                            refineGoalTitleAndUpdate(account, goalId, cleanTitle)
                        }
                    }
                } else {
                    // A null record is not a failure, so the overview is still refreshed after
                    // this message is set.
                    overviewError = uiText(
                        "\u76ee\u6807\u4fdd\u5b58\u540e\u6ca1\u6709\u8fd4\u56de\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u3002",
                        "The goal was saved but no record was returned. Refresh later."
                    )
                }
                refreshOverview()
            }.onFailure { error ->
                overviewError = error.message ?: uiText("\u76ee\u6807\u4fdd\u5b58\u5931\u8d25\u3002", "Failed to save goal.")
                isRefreshingOverview = false
            }
        }
    }

    fun sendSticker(sticker: BaniviSticker) {
        if (isSending) return
        if (!ensureGuestCanSend()) return
        chatError = null
        pendingConfirmation = null
        // The user's sticker is appended before the assistant reply so the pair appears in that
        // order; no runtime request is made.
        appendChatMessage(
            role = "sticker",
            text = stickerPayload(sticker.key)
        )
        appendChatMessage(
            role = "assistant",
            text = stickerQuickReply(sticker)
        )
        // Only the change in this counter matters, as a scroll request; its value carries no
        // meaning.
        chatScrollRequestNonce += 1
        // One quota unit is used per sticker, after both messages are added.
        decrementGuestReplyQuota()
    }

    fun sendVoiceTranscript(text: String) {
        val cleanedText = text.trim()
        if (cleanedText.isEmpty()) {
            voiceStatus = uiText("No usable speech was recognized.", "No usable speech was recognized.")
            return
        }
        // With navigation disabled, isNavigationTransportCandidate is never called.
        val isDirectNavigation = runtimeAccessPolicy.navigationEnabled &&
            isNavigationTransportCandidate(cleanedText)
        // Because of the short-circuit, a navigation phrase skips ensureGenerationAllowed;
        // otherwise, if that check returns false, voiceStatus stays unchanged and nothing is sent.
        if (isDirectNavigation || ensureGenerationAllowed()) {
            voiceStatus = uiText("\u5df2\u8bc6\u522b\uff1a$cleanedText", "Recognized: $cleanedText")
            sendRuntimeMessage(cleanedText, uiText("\u8bed\u97f3", "Voice"))
        }
    }

    fun confirmPendingAction() {
        if (isMinorProtectionActive()) return
        val pending = pendingConfirmation ?: return
        if (isConfirming) return
        // Capture the local reminder (if any) that a successful,
        // server-confirmed update will target, so its already-delivered
        // notification can be dismissed after confirmation, never before.
        val cancelTarget = if (pending.toolName == "reminder_update")
            // Null when no local reminder has the pending record id, and then no notification is
            // cancelled.
            reminders.firstOrNull { it.id == pending.recordId } else null
        // Set before launching so a second tap returns at the isConfirming guard.
        isConfirming = true
        // Clears any earlier error so only this attempt's outcome is shown.
        chatError = null
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirm(runtimeBaseUrl, currentAccount(), pending)
            }.onSuccess { confirmed ->
                if (!confirmed) {
                    // The pending action is not cleared here, so the user can try again.
                    chatError = uiText(
                            "Service did not confirm this action.",
                            "Service did not confirm this action.",
                        )
                } else {
                    appendChatMessage(
                        "assistant",
                        uiText(
                            "Confirmed. I saved this action to the shared service.",
                            "Confirmed. I saved this action to the shared service.",
                        ),
                    )
                    // Dismiss the local delivered instance only now that
                    // the shared service has confirmed the update.
                    if (pending.toolName == "reminder_update" && cancelTarget != null) {
                        cancelReminderNotification(appContext, cancelTarget)
                    }
                    // Reminder creates and updates wait for the confirmed
                    // reminder record and schedule its local alarm.
                    if (pending.toolName == "reminder" || pending.toolName == "reminder_update") {
                        waitForConfirmedReminderAndSchedule(pending.recordId)
                    }
                    // Runs after the reminder scheduling call returns.
                    markGoalTabActivityFromTool(pending.toolName)
                    // Cleared only on a confirmed reply.
                    pendingConfirmation = null
                    refreshOverview()
                }
            }.onFailure { error ->
                chatError = error.message ?: uiText("Confirmation failed.", "Confirmation failed.")
            }
            // Runs after either branch of the result, so the flag resets after a false reply and
            // after a failure.
            isConfirming = false
        }
    }

    private suspend fun refineGoalTitleAndUpdate(
        identity: AccountIdentity,
        goalId: String,
        requestedTitle: String
    ) {
        // Any thrown error or null result leaves goals untouched.
        val refined = runCatching {
            runtimeClient.refineGoalTitle(runtimeBaseUrl, identity, goalId, requestedTitle)
        }.getOrNull() ?: return
        // Matches on the refined goal's id, not on goalId.
        goals = goals.map { existing ->
            if (existing.id == refined.id) refined else existing
        }
    }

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
            isRefreshingOverview = false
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
        isRefreshingOverview = true
        overviewError = null
        // The requests below run one after another, and each is wrapped in runCatching so a
        // failure in one does not skip the rest.
        viewModelScope.launch {
            val remindersResult = runCatching { runtimeClient.reminders(baseUrl, account) }
            val goalsResult = runCatching { runtimeClient.goals(baseUrl, account) }
            // A selected "en" maps to "en-US" and "zh" to "zh-CN"; any other value uses the device
            // default tag, for example "fr-FR".
            val selectedUiLanguage = selectedUiLanguage
            val locale = when (selectedUiLanguage) {
                "en" -> "en-US"
                "zh" -> "zh-CN"
                else -> Locale.getDefault().toLanguageTag()
            }
            // Guest mode is read again inside the coroutine; a null result means the request was
            // skipped, and the error checks and handlers below ignore it.
            val proactiveEventsResult = if (isGuestMode) null else runCatching { runtimeClient.proactiveEvents(baseUrl, account, surface = "android_foreground", locale = locale) }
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
                isRefreshingOverview = false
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
                relationshipMemoryBadge = RelationshipMemoryBadge(enabled = false, pendingCount = 0, unreadCount = 0)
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
                        it.copy(pendingJobId = null, pendingSourceName = null, pendingReviewSummary = null, proposedFacts = emptyList(), openQuestions = emptyList())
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
            isRefreshingOverview = false
        }
    }

    /**
     * Returns true as soon as one poll yields a reminder that schedules. With six attempts and 650
     * ms between them, and no pause after the last, it gives up after about 3.25 s plus request
     * time. A failed request counts as a miss and is retried.
     */
    private suspend fun waitForConfirmedReminderAndSchedule(recordId: String): Boolean {
        val context = appContext
        // Checked before any network call, so nothing is polled when notifications cannot be
        // shown.
        if (!canPostNotifications(context)) {
            notificationStatus = uiText(
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
            )
            return false
        }
        val activeIdentity = currentAccount()
        repeat(6) { attempt ->
            runCatching { runtimeClient.reminders(runtimeBaseUrl, activeIdentity) }.onSuccess { latest ->
                val visible = latest.filterNot { hiddenReminderKeys.contains(localKey(it)) }
                reminders = visible
                // The exact record id wins. Otherwise the earliest locally schedulable reminder
                // due in the future is used, so reminders due in 10 and 40 minutes pick the
                // 10-minute one. Items whose dueAt does not parse are already filtered out, so
                // Instant.MAX only satisfies the comparator.
                val target = visible.firstOrNull { it.id == recordId }
                    ?: visible
                        .filter { isLocallySchedulableReminder(it) }
                        .filter { parseRuntimeInstant(it.dueAt)?.isAfter(Instant.now()) == true }
                        .minByOrNull { parseRuntimeInstant(it.dueAt) ?: Instant.MAX }
                if (target != null && scheduleReminderNotification(appContext, target)) {
                    reminderVerification = readReminderNotificationVerification(appContext)
                    notificationStatus =
                        uiText("本地提醒已注册：${target.title} - ${formatRuntimeTime(target.dueAt)}", "Local reminder scheduled: ${target.title} - ${formatRuntimeTime(target.dueAt)}")
                    return true
                }
            }
            if (attempt < 5) delay(650L)
        }
        notificationStatus = uiText("提醒已保存到云端服务，但本地通知尚未注册。请稍等片刻，或点按同步重试。", "Reminder saved to the service, but local notification was not registered yet. Keep the app open briefly or tap Sync to retry.")
        return false
    }

    /**
     * Reads the context without a location first, then optionally asks for a fresh coarse fix.
     */
    fun refreshDeviceContext(requestFreshLocation: Boolean = true) {
        viewModelScope.launch {
            deviceContext = withContext(Dispatchers.IO) { readDeviceContext() }
            if (requestFreshLocation) requestFreshCoarseLocation()
        }
    }

    /**
     * Stores the trimmed message for replay after the permission dialog. A second call before the
     * result overwrites the first.
     */
    fun requestLocationPermissionForMessage(
        text: String,
        prefix: String? = null,
    ) {
        deferredLocationPermissionText = text.trim()
        deferredLocationPermissionPrefix = prefix
        chatError = null
        if (prefix == uiText("语音", "Voice")) {
            voiceStatus = uiText("Weather or local queries need location permission. After authorization, I will keep isSending.", "Weather or local queries need location permission. After authorization, I will keep isSending.")
        }
        // The changed counter tells the UI to show the permission request. It increments even when
        // the same text is requested again.
        locationPermissionRequestNonce += 1
    }

    fun onLocationPermissionResult(granted: Boolean) {
        // Location is re-requested only when permission was granted.
        refreshDeviceContext(requestFreshLocation = granted)
        val deferredText = deferredLocationPermissionText
        val deferredPrefix = deferredLocationPermissionPrefix
        // Cleared before sending, so a repeated result callback cannot send the same message
        // twice.
        deferredLocationPermissionText = null
        deferredLocationPermissionPrefix = null
        // If permission is granted but the held text is blank or missing, nothing more happens.
        if (granted && !deferredText.isNullOrBlank()) {
            sendRuntimeMessage(deferredText, deferredPrefix)
        } else if (!granted) {
            val message = uiText("Weather or local queries need location permission. You can also type a city, such as \"weather in Shanghai tomorrow\".", "Weather or local queries need location permission. You can also type a city, such as \"weather in Shanghai tomorrow\".")
            // Requests that came from voice report on the voice status line. All others go to
            // chatError.
            if (deferredPrefix == uiText("语音", "Voice")) {
                voiceStatus = message
            } else {
                chatError = message
            }
        }
    }

    fun refreshNotificationPermissionStatus() {
        // Both flags are read fresh on every call, so the status follows changes made in system
        // settings.
        reminderPermissionReady = canPostNotifications(appContext)
        exactReminderReady = canScheduleExactReminder(appContext)
        notificationStatus = if (canPostNotifications(appContext)) {
            if (exactReminderReady) {
                uiText("Notifications are available. Confirmed reminders will register local notifications.", "Notifications are available. Confirmed reminders will register local notifications.")
            } else {
                uiText("Notifications are available, but exact alarms are not allowed yet. Delivery may be delayed by the system.", "Notifications are available, but exact alarms are not allowed yet. Delivery may be delayed by the system.")
            }
        } else {
            uiText("System notifications are off, so reminder banners will not appear. Open notification banner settings.", "System notifications are off, so reminder banners will not appear. Open notification banner settings.")
        }
    }

    fun refreshVoicePermissionStatus() {
        // Rewrites voiceStatus only when the microphone is allowed and the current status mentions
        // a microphone or speech prompt. Unrelated status text is kept.
        if (hasRecordAudioPermission(appContext) &&
            (voiceStatus.contains("Microphone", ignoreCase = true) ||
                voiceStatus.contains("Microphone", ignoreCase = true) ||
                voiceStatus.contains("speech", ignoreCase = true) ||
                voiceStatus.contains("Microphone") ||
                voiceStatus.contains("microphone"))) {
            voiceStatus = uiText("Microphone permission is enabled. Tap the mic again to start voice input.", "Microphone permission is enabled. Tap the mic again to start voice input.")
        }
    }

    fun refreshReminderVerification() {
        reminderVerification = readReminderNotificationVerification(appContext)
    }

    /**
     * Stores the user's answer about whether the banner appeared, then rereads the verification so
     * the UI shows it.
     */
    fun markReminderHeadsUp(seen: Boolean) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(
                "reminder_verify_heads_up",
                if (seen) uiText("已弹出顶部横幅", "Banner appeared") else uiText("仅通知列表可见", "Notification list only"),
            )
            .apply()
        reminderVerification = readReminderNotificationVerification(appContext)
    }

    /**
     * Resets both saving flags directly instead of relying on the cancelled coroutines, so the
     * toggles can be used again at once.
     */
    private fun cancelAccountPreferenceWrites() {
        proactivePreferenceWriteJob?.cancel()
        relationshipPreferenceWriteJob?.cancel()
        proactivePreferenceWriteJob = null
        relationshipPreferenceWriteJob = null
        isSavingProactivePreferences = false
        isSavingRelationshipMemorySettings = false
    }

    fun toggleProactivePaused() {
        // A save in progress blocks the toggle, so this method starts at most one proactive write
        // at a time.
        if (privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted || isSavingProactivePreferences) return
        val target = !proactivePausedLocal
        // Guest mode is local only: the flag flips at once and is saved under
        // PREF_PROACTIVE_PAUSED.
        if (isGuestMode) {
            proactivePausedLocal = target
            prefs.edit().putBoolean(PREF_PROACTIVE_PAUSED, target).apply()
            return
        }
        isSavingProactivePreferences = true
        overviewRefreshVersion += 1L
        isRefreshingOverview = false
        // Identity, owner and URL are captured here, so the request targets the account that was
        // active at tap time.
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        proactivePreferenceWriteJob = viewModelScope.launch {
            toggleProactivePaused(owner, baseUrl, identity, target)
        }
    }

    private suspend fun toggleProactivePaused(
        owner: MemoryReviewRequestOwner,
        baseUrl: String,
        account: AccountIdentity,
        next: Boolean,
    ) {
        // A response that did not apply the requested value is treated as a failure.
        val result = runCatching {
            runtimeClient.updateProactivePaused(baseUrl, account, next).also { updated ->
                check(updated.proactivePaused == next) { "proactive_pause_not_applied" }
            }
        }
        // Checked after the request, so a reply for a stale owner, a locked screen or minor protection
        // changes nothing.
        if (owner != memoryReviewRequestOwner() || privacyLocked || isMinorProtectionActive()) return

        overviewRefreshVersion += 1
        isRefreshingOverview = false
        result
            .onSuccess { updated ->
                proactivePreferences = updated
                proactivePausedLocal = updated.proactivePaused
                prefs.edit().putBoolean("proactive_paused_local", updated.proactivePaused).apply()
                proactivePreferencesStatus = if (updated.proactivePaused) {
                    uiText(
                        "已暂停主动陪伴，所有端都会生效。",
                        "Proactive companion is paused on every device.",
                    )
                } else {
                    uiText(
                        "已恢复主动陪伴，所有端都会生效。",
                        "Proactive companion resumed on every device.",
                    )
                }
            }
            .onFailure { error ->
                if (!handleExpiredAccountSession(error)) {
                    proactivePreferencesStatus = error.message
                        ?: uiText(
                            "主动陪伴暂停状态没有同步成功。",
                            "Could not sync the proactive companion pause state.",
                        )
                }
            }
        isSavingProactivePreferences = false
    }

    fun toggleBackgroundSync() {
        if (isMinorProtectionActive()) return
        // A missing token is handled the same way as guest mode.
        if (isGuestMode || accountAccessToken.isBlank()) {
            accountSaveStatus = uiText("登录后才能开启后台自动同步。", "Sign in before enabling background sync.")
            return
        }
        // Flipped in memory first. The per-user set and the work scheduling then follow the new
        // value.
        backgroundSyncEnabled = !backgroundSyncEnabled
        // Copied into a new mutable set because the set that getStringSet returns must not be
        // modified. For example, {u1} becomes {u1, u2} when u2 turns sync on, and turning it off
        // for u1 leaves {u2}.
        val enabledUsers = prefs.getStringSet(PREF_BACKGROUND_SYNC_USERS, emptySet()).orEmpty().toMutableSet()
        if (backgroundSyncEnabled) enabledUsers += accountUserId else enabledUsers -= accountUserId
        prefs.edit().putStringSet(PREF_BACKGROUND_SYNC_USERS, enabledUsers).apply()
        if (backgroundSyncEnabled) {
            // Turning sync on also requests a reminder sync right away, in addition to the opt-in
            // work.
            scheduleOptInBackgroundSync(appContext)
            requestReminderBackgroundSync(appContext)
            accountSaveStatus = uiText("后台自动同步已开启，将大约每 6 小时检查一次。", "Background sync is on and checks about every 6 hours.")
        } else {
            // Turning sync off cancels work under both unique names that the code uses.
            WorkManager.getInstance(appContext).cancelUniqueWork("avatar-background-sync-opt-in")
            WorkManager.getInstance(appContext).cancelUniqueWork("avatar-reminder-background-sync-now")
            accountSaveStatus = uiText("后台自动同步已关闭。仍可手动刷新。", "Background sync is off. Manual sync remains available.")
        }
    }

    fun scheduleBackgroundSyncIfEnabled() {
        if (isMinorProtectionActive()) return
        // Uses the same conditions as toggleBackgroundSync, but calls only
        // scheduleOptInBackgroundSync, without requestReminderBackgroundSync.
        if (backgroundSyncEnabled && !isGuestMode && accountAccessToken.isNotBlank()) {
            scheduleOptInBackgroundSync(appContext)
        }
    }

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
            isMinorProtectionActive() ||
            !legalRequiredAccepted ||
            isSavingProactivePreferences
        ) return
        isSavingProactivePreferences = true
        // Bumping the version before launch makes any badge refresh that captured the old number
        // differ from the current value; refreshingOverview is cleared along with it.
        overviewRefreshVersion += 1
        isRefreshingOverview = false
        proactivePreferencesStatus = uiText("正在保存主动陪伴设置。", "Saving proactive companion settings.")
        // Account, owner and base URL are read here, before the coroutine starts, so the write
        // uses the values from tap time even if they change while it runs.
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        proactivePreferenceWriteJob = viewModelScope.launch {
            saveProactivePreferences(
                requestOwner = owner,
                runtimeBaseUrl = baseUrl,
                account = identity,
                enabled = enabled,
                gentleGreetingEnabled = gentleGreetingEnabled,
                holidayEnabled = holidayGreetingsEnabled,
                holidayGoalContextEnabled = holidayGoalContextEnabled,
                audienceTags = audienceTags,
                schoolCalendarRegion = schoolCalendarRegion,
                cohortDateGreetingsEnabled = cohortDateGreetingsEnabled,
                personalDateGreetingsEnabled = personalDateGreetingsEnabled,
                quietStart = quietHoursStart,
                quietEnd = quietHoursEnd
            )
        }
    }

    /** Submits proactive greeting preferences and applies the result while the request owner is still current. */
    private suspend fun saveProactivePreferences(
        requestOwner: MemoryReviewRequestOwner,
        runtimeBaseUrl: String,
        account: AccountIdentity,
        enabled: Boolean,
        gentleGreetingEnabled: Boolean,
        holidayEnabled: Boolean,
        holidayGoalContextEnabled: Boolean,
        audienceTags: Set<String>,
        schoolCalendarRegion: String,
        cohortDateGreetingsEnabled: Boolean,
        personalDateGreetingsEnabled: Boolean,
        quietStart: String,
        quietEnd: String
    ) {
        val result = runCatching {
            // Every sub-flag is ANDed with enabled, so turning the master switch off sends all of them
            // off. Goal context also needs holidays on, and cohort greetings need at least one
            // audience tag.
            runtimeClient.updateProactivePreferences(
                runtimeBaseUrl,
                account,
                if (enabled) "enabled" else "disabled",
                enabled && gentleGreetingEnabled,
                enabled && holidayEnabled,
                enabled && holidayEnabled && holidayGoalContextEnabled,
                audienceTags,
                schoolCalendarRegion.takeIf { audienceTags.contains("teacher_k12") }.orEmpty(),
                enabled && cohortDateGreetingsEnabled && audienceTags.isNotEmpty(),
                enabled && personalDateGreetingsEnabled,
                quietStart,
                quietEnd
            )
        }
        // Results are dropped if the owner changed or protection became active. In that case the
        // saving flag is left as it was.
        if (requestOwner != memoryReviewRequestOwner() || privacyLocked || isMinorProtectionActive()) {
            return
        }
        overviewRefreshVersion += 1
        isRefreshingOverview = false
        result.onSuccess { preferences ->
            proactivePreferences = preferences
            // The message follows the consent the runtime returned, not the requested switch.
            proactivePreferencesStatus = if (preferences.holidayConsent == "enabled") {
                uiText("主动问候设置已保存。", "Proactive greeting settings saved.")
            } else {
                uiText("主动问候、公共假日和重要日期提示已关闭。", "Proactive greetings, public holiday, and special-date prompts are off.")
            }
            if (backgroundSyncEnabled) requestReminderBackgroundSync(appContext)
        }.onFailure { error ->
            if (!handleExpiredAccountSession(error)) {
                proactivePreferencesStatus = error.message
                    ?: uiText("主动陪伴设置暂时没有保存成功。", "Proactive companion settings could not be saved.")
            }
        }
        isSavingProactivePreferences = false
    }

    fun refreshRelationshipMemoryBadge() {
        // Unlike the saves, this does not check legal acceptance or an in-flight save, but it does
        // require a non-blank access token.
        if (isGuestMode || accountAccessToken.isBlank() || privacyLocked || isMinorProtectionActive()) return
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        // Example: if the version is 3 here and a save then raises it to 4, this refresh still
        // carries 3.
        val version = overviewRefreshVersion
        val baseUrl = runtimeBaseUrl
        viewModelScope.launch {
            refreshRelationshipMemoryBadge(
                owner = owner,
                requestVersion = version,
                baseUrl = baseUrl,
                account = identity
            )
        }
    }

    private suspend fun refreshRelationshipMemoryBadge(
        owner: MemoryReviewRequestOwner,
        requestVersion: Long,
        baseUrl: String,
        account: AccountIdentity
    ) {
        val badge = runCatching {
            runtimeClient.relationshipMemoryBadge(baseUrl, account)
        }.getOrNull() ?: return

        // Drop results from a replaced owner or an older refresh.
        if (owner != memoryReviewRequestOwner() || requestVersion != overviewRefreshVersion) {
            return
        }
        // Privacy lock, minor protection or a pending save keeps the badge unchanged.
        if (privacyLocked || isMinorProtectionActive() || isSavingRelationshipMemorySettings) {
            return
        }

        relationshipMemoryBadge = badge
    }

    fun saveRelationshipMemoryDiscovery(enabled: Boolean) {
        if (
            isGuestMode ||
            privacyLocked ||
            isMinorProtectionActive() ||
            !legalRequiredAccepted ||
            isSavingRelationshipMemorySettings
        ) return
        // Same guard, version bump and snapshot sequence as saveProactivePreferences, but with its
        // own saving flag and job, so a discovery save and a proactive save can run at the same
        // time.
        isSavingRelationshipMemorySettings = true
        overviewRefreshVersion += 1
        isRefreshingOverview = false
        relationshipMemoryStatus = uiText("正在保存关系记忆发现设置。", "Saving relationship memory discovery settings.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        relationshipPreferenceWriteJob = viewModelScope.launch {
            saveRelationshipMemoryDiscoveryResult(
                owner = owner,
                model = this@AvatarViewModel,
                baseUrl = baseUrl,
                account = identity,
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
        if (!canPostNotifications(appContext)) {
            notificationStatus = uiText(
                "System notifications are off, so the test banner cannot be sent. Open notification banner settings.",
                "System notifications are off, so the test banner cannot be sent. Open notification banner settings."
            )
            return
        }
        // The channel is created before the notification is built, because on Android 8 and later
        // a notification posted to a missing channel is not shown.
        createReminderChannel(appContext)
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
        val notification = buildReminderNotification(appContext, title, body, pendingIntent)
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
                    account = identity,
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

    internal fun createMemoryDraftFromChatSelection(text: String, sourceMessage: ChatMessage) {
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
                    account = identity,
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

    /**
     * The snapshot combines runtimeBaseUrl, chatOwnerKey() and accountDataGeneration, so a change
     * to any one of them makes earlier snapshots unequal.
     */
    internal fun memoryReviewRequestOwner(): MemoryReviewRequestOwner {
        return MemoryReviewRequestOwner(runtimeBaseUrl, chatOwnerKey(), accountDataGeneration)
    }

    /**
     * Compares with == against a fresh snapshot, so this is true only when the snapshot taken now
     * equals the captured one.
     */
    private fun MemoryReviewRequestOwner.isCurrent(): Boolean {
        return this == memoryReviewRequestOwner()
    }

    /**
     * Polls once per second for at most 90 attempts. Polling stops on a terminal status, on a
     * MemoryClassificationUnavailable, or when the owner changes. Any other failure, such as a
     * network error, is ignored and the next attempt runs.
     */
    private fun startMemoryClassificationPolling(reviewId: String) {
        if (reviewId.isBlank() || isGuestMode) {
            return
        }
        // Cancelling first keeps a single poll writing memoryOverview and the status text.
        memoryClassificationPollingJob?.cancel()
        // The owner and identity are captured before launch, so every attempt queries the same
        // account and results are compared against the state at start.
        val owner = memoryReviewRequestOwner()
        val identity = currentAccount()
        memoryClassificationPollingJob = viewModelScope.launch {
            startMemoryClassificationPolling(owner, identity, reviewId)
        }
    }

    private suspend fun startMemoryClassificationPolling(
        requestOwner: MemoryReviewRequestOwner,
        account: AccountIdentity,
        reviewId: String,
    ) {
        // Backoff schedule totalling 602 seconds, about ten minutes, before giving up.
        val delays = listOf(
            2_000L,
            5_000L,
            10_000L,
            20_000L,
            30_000L,
            60_000L,
            90_000L,
            120_000L,
            150_000L,
            115_000L,
        )
        for (delayMs in delays) {
            delay(delayMs)
            if (requestOwner != memoryReviewRequestOwner() || isGuestMode) return
            // A failed fetch, or a list without this review yet, waits for the next delay instead of
            // ending the poll.
            val facts = runCatching {
                runtimeClient.memoryFacts(requestOwner.baseUrl, account)
            }.getOrNull() ?: continue
            // Checked again because the owner can change while the fetch is suspended.
            if (requestOwner != memoryReviewRequestOwner()) return
            stableMemoryFacts = facts
            val review = facts.firstOrNull { it.sourceReviewId == reviewId } ?: continue
            // Status is compared trimmed and lowercased. Any other value keeps polling.
            when (review.classificationStatus?.trim()?.lowercase()) {
                "classified" -> {
                    memoryImportStatus = uiText(
                        "${review.title} 已完成分类，已归入${memoryCategoryTitle(review.categoryKey)}。",
                        "${review.title} is classified under ${memoryCategoryTitle(review.categoryKey)}.",
                    )
                    return
                }
                "timed_out" -> {
                    memoryImportStatus = uiText(
                        "${review.title} 分类超时，暂时保留原分类。",
                        "Classification timed out for ${review.title}; the original category is retained.",
                    )
                    return
                }
                "failed" -> {
                    memoryImportStatus = uiText(
                        "${review.title} 分类失败，暂时保留原分类。",
                        "Classification failed for ${review.title}; the original category is retained.",
                    )
                    return
                }
            }
        }
        // Reached only when every delay passed without a terminal status.
        memoryImportStatus = uiText(
            "分类仍在处理中，请稍后刷新记忆页面查看结果。",
            "Classification is still processing. Refresh the memory page later to see the result.",
        )
    }

    /**
     * Applies the draft named by memoryOverview.pendingJobId. isApplyingMemory blocks a second
     * apply while one is in flight, and both cases share the "no draft" message.
     */
    fun applyPendingMemoryImport() {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to apply memory drafts.", "Register to apply memory drafts.")
            return
        }
        val taskId = memoryOverview?.pendingJobId?.takeIf { it.isNotBlank() }
        if (taskId == null || isApplyingMemory) {
            memoryImportStatus = uiText(
                "No memory draft is available to apply.",
                "No memory draft is available to apply."
            )
            return
        }
        isApplyingMemory = true
        memoryImportStatus = uiText("Applying memory draft.", "Applying memory draft.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        viewModelScope.launch {
            applyPendingMemoryImport(owner, identity, taskId)
        }
    }

    private suspend fun applyPendingMemoryImport(
        requestOwner: MemoryReviewRequestOwner,
        account: AccountIdentity,
        jobId: String,
    ) {
            val applyResult = runCatching {
                runtimeClient.applyMemoryImport(requestOwner.baseUrl, account, jobId)
            }
            // A result for a previous review owner is dropped.
            if (requestOwner != memoryReviewRequestOwner()) return
            applyResult.onSuccess { applied ->
                memoryImportStatus = if (applied) {
                    uiText("Applied to shared service memory.", "Applied to shared service memory.")
                } else {
                    uiText("Service did not apply this draft.", "Service did not apply this draft.")
                }
                if (applied) {
                    // The resolved key is the job id with an "import:" prefix.
                    resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + "import:$jobId"
                }
                // The overview is refreshed after any completed call, even when the service did not
                // apply the draft.
                refreshOverview()
            }.onFailure { error ->
                memoryImportStatus = error.message ?: uiText("Failed to apply memory draft.", "Failed to apply memory draft.")
            }
            isApplyingMemory = false
    }

    /**
     * Hides the draft and marks it busy before the request. On success it stays hidden and
     * memories refresh. On failure it is unhidden, and busy is cleared in both cases. Example:
     * accepting key k gives hidden {k} and busy {k}. Success ends with hidden {k} and busy {},
     * failure with hidden {} and busy {}.
     */
    fun acceptMemoryDraft(item: MemoryDraftUiItem) {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to review memory drafts.", "Register to review memory drafts.")
            return
        }
        // A busy or already hidden key is ignored, so repeated taps send one request.
        if (item.key in busyMemoryDraftKeys || item.key in hiddenMemoryDraftKeys) return
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys + item.key
        busyMemoryDraftKeys = busyMemoryDraftKeys + item.key
        memoryImportStatus = uiText("Accepting ${item.title}.", "Accepting ${item.title}.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        viewModelScope.launch {
            acceptMemoryDraft(item, owner, identity)
        }
    }

    private suspend fun acceptMemoryDraft(
        item: MemoryDraftUiItem,
        requestOwner: MemoryReviewRequestOwner,
        account: AccountIdentity,
    ) {
        // Any exception from either call is captured so it can be reported after the owner check
        // instead of propagating.
        val acceptResult = runCatching {
            when (item.kind) {
                MemoryDraftKind.ImportProfile -> runtimeClient.applyMemoryImport(
                    baseUrl = requestOwner.baseUrl,
                    account = account,
                    jobId = item.id,
                )

                MemoryDraftKind.ConversationReview -> runtimeClient.actOnMemoryReview(
                    baseUrl = requestOwner.baseUrl,
                    account = account,
                    reviewId = item.id,
                    action = "apply",
                    reason = "android_swipe_accept",
                )
            }
        }
        // Drop the result if the review owner changed while the request was running.
        if (requestOwner != memoryReviewRequestOwner()) return
        acceptResult.onSuccess { applied ->
            if (applied) {
                // Marks the draft as resolved before the list and overview are refreshed.
                resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + item.key
                memoryImportStatus = if (item.kind == MemoryDraftKind.ConversationReview) {
                    uiText("已采纳 ${item.title}，正在分类，通常 10 分钟内完成。", "Accepted ${item.title}; classification usually completes within 10 minutes.")
                } else {
                    uiText("已采纳 ${item.title}。", "Accepted ${item.title}.")
                }
                // Removes the review locally so it disappears without waiting for refreshOverview.
                memoryReviews = memoryReviews.filterNot { it.id == item.id }
                if (item.kind == MemoryDraftKind.ImportProfile) {
                    // Only an applied import clears the pending import from the overview; a null
                    // overview stays null.
                    memoryOverview = memoryOverview?.copy(
                        pendingJobId = null,
                        pendingSourceName = null,
                        pendingReviewSummary = null,
                        proposedFacts = emptyList(),
                        openQuestions = emptyList(),
                    )
                }
                refreshOverview()
                if (item.kind == MemoryDraftKind.ConversationReview) {
                    // Only conversation reviews are classified afterwards, so only they start polling.
                    startMemoryClassificationPolling(item.id)
                }
            } else {
                // Un-hides the draft so the swiped card shows again when the service refuses it.
                hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
                memoryImportStatus = uiText("Service did not accept ${item.title}.", "Service did not accept ${item.title}.")
            }
        }.onFailure { error ->
            hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
            memoryImportStatus = error.message ?: uiText("Failed to accept memory draft.", "Failed to accept memory draft.")
        }
        // Clears the busy key after success, refusal or failure so the draft can be acted on again.
        busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
    }

    /**
     * Only hides the draft and records the current owner, with no network call. It returns true
     * when staging happened, so the caller can offer undo.
     */
    fun stageMemoryDraftDeletion(item: MemoryDraftUiItem): Boolean {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to manage memory drafts.", "Register to manage memory drafts.")
            return false
        }
        if (item.key in busyMemoryDraftKeys || item.key in hiddenMemoryDraftKeys) return false
        stagedMemoryDraftOwners[item.key] = memoryReviewRequestOwner()
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys + item.key
        memoryImportStatus = uiText("正在忽略 ${item.title}，可在提示中撤销。", "Ignoring ${item.title}; you can undo from the snackbar.")
        return true
    }

    fun restoreMemoryDraft(item: MemoryDraftUiItem) {
        // Restores only drafts staged under the current owner and not busy. Once commit has
        // removed the staged entry, the draft cannot be restored while the delete runs.
        if (stagedMemoryDraftOwners[item.key] != memoryReviewRequestOwner() || item.key in busyMemoryDraftKeys) return
        stagedMemoryDraftOwners.remove(item.key)
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
        memoryImportStatus = uiText("Undo complete for ${item.title}.", "Undo complete for ${item.title}.")
    }

    /**
     * The staged owner is checked before guest mode, so an unstaged or stale key returns silently
     * without touching the status.
     */
    fun commitMemoryDraftDeletion(item: MemoryDraftUiItem) {
        val stagedOwner = stagedMemoryDraftOwners[item.key] ?: return
        if (stagedOwner != memoryReviewRequestOwner()) return
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to delete memory drafts.", "Register to delete memory drafts.")
            return
        }
        // The key must still be hidden and idle, which excludes drafts already restored or already
        // being deleted.
        if (item.key !in hiddenMemoryDraftKeys || item.key in busyMemoryDraftKeys) return
        // Removed before the request so restore cannot race the delete.
        stagedMemoryDraftOwners.remove(item.key)
        busyMemoryDraftKeys = busyMemoryDraftKeys + item.key
        memoryImportStatus = uiText("正在忽略 ${item.title}。", "Ignoring ${item.title}.")
        val identity = currentAccount()
        viewModelScope.launch {
            commitMemoryDraftDeletion(item, stagedOwner, identity)
        }
    }

    private suspend fun commitMemoryDraftDeletion(
        item: MemoryDraftUiItem,
        requestOwner: MemoryReviewRequestOwner,
        account: AccountIdentity
    ) {
        // Both kinds run inside runCatching, so a thrown request error ends in onFailure below instead
        // of escaping.
        val result = when (item.kind) {
            MemoryDraftKind.ImportProfile -> runCatching {
                runtimeClient.deleteMemoryImport(requestOwner.baseUrl, account, item.id)
            }

            MemoryDraftKind.ConversationReview -> runCatching {
                runtimeClient.actOnMemoryReview(
                    requestOwner.baseUrl,
                    account,
                    item.id,
                    "skip",
                    "android_ignore_draft"
                )
            }
        }
        // Drop the outcome if the review owner changed while the request was running.
        if (requestOwner != memoryReviewRequestOwner()) return
        // A false result means the server declined. Un-hiding the key makes the draft visible again.
        result.onSuccess { confirmed ->
            if (confirmed) {
                resolvedMemoryDraftKeys = resolvedMemoryDraftKeys + item.key
                memoryImportStatus = uiText("已忽略 ${item.title}。", "Ignored ${item.title}.")
                memoryReviews = memoryReviews.filterNot { it.id == item.id }
                if (item.kind == MemoryDraftKind.ImportProfile) {
                    // Clears the pending import locally until refreshOverview supplies the server's
                    // view.
                    memoryOverview = memoryOverview?.copy(
                        pendingJobId = null,
                        pendingSourceName = null,
                        pendingReviewSummary = null,
                        proposedFacts = emptyList(),
                        openQuestions = emptyList()
                    )
                }
                refreshOverview()
            } else {
                hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
                memoryImportStatus = uiText(
                    "未能忽略 ${item.title}，请重试。",
                    "Could not ignore ${item.title}; please retry."
                )
            }
        }.onFailure { error ->
            hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
            // The server's error message is shown as-is. The localized retry text is used only when it
            // has none.
            memoryImportStatus = error.message ?: uiText("忽略未完成，请重试。", "Ignore did not complete; please retry.")
        }
        busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
    }

    /**
     * Forgets a stable fact by id. Privacy lock, minor protection, missing legal acceptance, a
     * blank id, or an id busy here or in memoryFactSharing.busyIds each return without any status
     * change.
     */
    fun forgetStableMemory(factId: String, factTitle: String) {
        if (isGuestMode) {
            memoryImportStatus = uiText("请注册后管理稳定记忆。", "Register to manage stable memory.")
            return
        }
        if (
            privacyLocked ||
            isMinorProtectionActive() ||
            !legalRequiredAccepted ||
            factId.isBlank() ||
            factId in busyStableMemoryFactIds ||
            factId in memoryFactSharing.busyIds
        ) {
            return
        }
        busyStableMemoryFactIds = busyStableMemoryFactIds + factId
        memoryImportStatus = uiText("正在遗忘$factTitle。", "Forgetting $factTitle.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        // The base URL is captured, so the request goes to the runtime that was current when the
        // user acted.
        val forgetBaseUrl = runtimeBaseUrl
        // Called before the launch and again by ForgetStableMemoryCall once the request ends.
        invalidateMemoryFactReads()
        viewModelScope.launch {
            ForgetStableMemoryCall(owner, this@AvatarViewModel, factId, forgetBaseUrl, identity, factTitle).invoke()
        }
    }

    /**
     * Clamps to 1..7 before storing and persisting, so 0 becomes 1, 10 becomes 7 and 3 stays 3.
     */
    fun updateInterestCardRetentionDays(days: Int) {
        val clamped = days.coerceIn(1, 7)
        interestCardRetentionDays = clamped
        prefs.edit().putInt("interest_card_retention_days", clamped).apply()
    }

    /**
     * Expired cards are pruned before any guard, so even a refused request drops stale cards. A
     * null quota is allowed through; only a remaining count of exactly 0 stops the request.
     */
    fun scheduleInterestCards() {
        pruneExpiredInterestCards()
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可生成私有兴趣卡片。", "Login to generate private interest cards.")
            return
        }
        if (!ensureGenerationAllowed("interest")) return
        if (isLoadingInterestCards) return
        if (interestCardsQuota?.remaining == 0) {
            interestCardsStatus = uiText("今日推荐次数已用完，明日重置。", "Today's recommendation limit is used up. It resets tomorrow.")
            return
        }
        isLoadingInterestCards = true
        // The start time lets the status line report how long generation took.
        val generationStartedAtMillis = System.currentTimeMillis()
        interestCardsStatus = uiText(
            "正在联网检索并生成一组低频兴趣卡片...",
            "Searching live sources and generating a low-frequency set of interest cards...",
        )
        val identity = currentAccount()
        val loadGeneration = accountDataGeneration
        val loadBaseUrl = runtimeBaseUrl
        val retentionDays = interestCardRetentionDays
        viewModelScope.launch {
            scheduleInterestCardsResult(loadGeneration, this@AvatarViewModel, loadBaseUrl, identity, retentionDays, generationStartedAtMillis)
        }
    }

    /**
     * Keeps cards active at now. When the selected record id belongs to no remaining card,
     * selection moves to the first remaining card, or to null when none remain.
     */
    fun pruneExpiredInterestCards(now: java.time.Instant = java.time.Instant.now()) {
        val retained = interestCards.filter { it.isActiveAt(now) }
        // Returning when nothing expired leaves interestCards and the selection untouched.
        if (retained.size == interestCards.size) return
        interestCards = retained
        if (retained.none { it.recordId == interestCardsRecordId }) {
            interestCardsRecordId = retained.firstOrNull()?.recordId
        }
    }

    /**
     * Unlike the memory actions, results here are applied without any owner or generation check.
     */
    fun refreshInterestBookmarks() {
        if (isGuestMode || isLoadingInterestBookmarks) return
        isLoadingInterestBookmarks = true
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.listInterestBookmarks(runtimeBaseUrl, identity)
            }.onSuccess { result ->
                interestBookmarks = result.items.map { it.toUi() }
                interestBookmarksStatus = if (interestBookmarks.isEmpty()) {
                    uiText("还没有收藏的兴趣卡片。", "No saved interest cards yet.")
                } else {
                    uiText("已收藏 ${interestBookmarks.size} 张兴趣卡片。", "Saved ${interestBookmarks.size} interest cards.")
                }
                // Blank ids, source URLs and titles are filtered out, so empty values never count
                // as a match.
                val bookmarkIds = interestBookmarks.map { it.id }.filter { it.isNotBlank() }.toSet()
                val bookmarkSourceUrls = interestBookmarks.map { it.sourceUrl }.filter { it.isNotBlank() }.toSet()
                val bookmarkTitles = interestBookmarks.map { it.title }.filter { it.isNotBlank() }.toSet()
                // A card counts as bookmarked if its id, its non-blank sourceUrl or its title
                // matches a bookmark. A card titled "A" is marked when any bookmark is titled "A",
                // even with a different URL.
                interestCards = interestCards.map { card ->
                    card.copy(
                        saved = card.id in bookmarkIds ||
                            (card.sourceUrl.isNotBlank() && card.sourceUrl in bookmarkSourceUrls) ||
                            card.title in bookmarkTitles
                    )
                }
            }.onFailure {
                interestBookmarksStatus = it.message ?: uiText("兴趣收藏暂时加载失败。", "Saved interest cards could not be loaded.")
            }
            // Cleared after both success and failure, allowing the next refresh.
            isLoadingInterestBookmarks = false
        }
    }

    /**
     * The name of a memory category in status lines; keys without a name of their own are shown
     * as they are.
     */
    private fun memoryCategoryTitle(categoryKey: String): String =
        when (categoryKey) {
            "health" -> uiText("健康", "Health")
            "general", "other", "" -> uiText("其他", "Other")
            else -> categoryKey
        }

    /**
     * Flips a card's saved state. Removing goes through deleteInterestBookmark, and saving goes
     * through actOnInterestCard with the "save_bookmark" action.
     */
    fun toggleInterestBookmark(card: InterestCardUi) {
        if (card.saved) {
            // The stored bookmark can carry a different id than the card on screen. It is found by
            // id, by a non-blank sourceUrl, or by title, and the card itself is used when nothing
            // matches.
            deleteInterestBookmark(
                card = interestBookmarks.firstOrNull { bookmark ->
                    bookmark.id == card.id ||
                        (card.sourceUrl.isNotBlank() && bookmark.sourceUrl == card.sourceUrl) ||
                        bookmark.title == card.title
                } ?: card,
            )
            // Returning here keeps an unsave from falling through to a save.
            return
        }
        actOnInterestCard(card, "save_bookmark")
    }

    /**
     * Deletes a saved card optimistically. The lists are changed right away and put back if the
     * service reports no deletion or throws.
     */
    fun deleteInterestBookmark(card: InterestCardUi) {
        // A card already locked by a save, delete or action is ignored, so two requests never race
        // on the same id.
        if (isGuestMode || card.id in busyInterestCardIds) {
            return
        }
        busyInterestCardIds = busyInterestCardIds + card.id
        savingInterestCardIds = savingInterestCardIds + card.id
        // This snapshot is what the rollback branches restore.
        val previousBookmarks = interestBookmarks
        // A blank sourceUrl is excluded from matching. Otherwise a card without a URL would match,
        // and remove, every bookmark that also has a blank URL.
        interestBookmarks = interestBookmarks.filterNot { bookmark ->
            bookmark.id == card.id ||
                (card.sourceUrl.isNotBlank() && bookmark.sourceUrl == card.sourceUrl) ||
                bookmark.title == card.title
        }
        interestCards = interestCards.map { entry ->
            val shouldClear = entry.id == card.id ||
                (card.sourceUrl.isNotBlank() && entry.sourceUrl == card.sourceUrl) ||
                entry.title == card.title
            if (shouldClear) entry.copy(saved = false) else entry
        }
        interestBookmarksStatus = uiText("正在删除收藏。", "Deleting saved card.")
        // The account is read before the launch, so the request uses the account active at the
        // time of the tap.
        val account = currentAccount()
        viewModelScope.launch {
            val result = runCatching {
                runtimeClient.deleteInterestBookmark(
                    baseUrl = runtimeBaseUrl,
                    account = account,
                    card = card,
                )
            }
            // A result of false is treated as a failed delete and rolls back the same way a thrown
            // error does.
            result.onSuccess { deleted ->
                if (deleted) {
                    interestBookmarksStatus = uiText("已删除收藏。", "Saved card deleted.")
                } else {
                    interestBookmarks = previousBookmarks
                    // When saved is restored on visible cards, only id or title is matched here,
                    // not sourceUrl.
                    interestCards = interestCards.map { entry ->
                        if (entry.id == card.id || entry.title == card.title) {
                            entry.copy(saved = true)
                        } else {
                            entry
                        }
                    }
                    interestBookmarksStatus = uiText("收藏删除失败。", "Saved card could not be deleted.")
                }
            }.onFailure { error ->
                interestBookmarks = previousBookmarks
                interestCards = interestCards.map { entry ->
                    if (entry.id == card.id || entry.title == card.title) {
                        entry.copy(saved = true)
                    } else {
                        entry
                    }
                }
                // The error's own message is shown in preference to the generic text.
                interestBookmarksStatus = error.message ?: uiText("收藏删除失败。", "Saved card could not be deleted.")
            }
            // Unlocking runs after either branch, so the card can be tapped again.
            busyInterestCardIds = busyInterestCardIds - card.id
            savingInterestCardIds = savingInterestCardIds - card.id
        }
    }

    /**
     * Sends a card action to the service. Bookmark actions refresh the saved list, and all other
     * actions may replace the visible cards.
     */
    fun actOnInterestCard(card: InterestCardUi, action: String) {
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可管理兴趣卡片。", "Login to manage interest cards.")
            return
        }
        val now = Instant.now()
        // An expired card is not sent. The expired cards are pruned instead.
        if (!card.isActiveAt(now)) {
            pruneExpiredInterestCards()
            return
        }
        // A card without its own recordId falls back to the shared record id. With neither, or
        // while the card is locked, nothing happens.
        val recordId = card.recordId ?: interestCardsRecordId
        if (recordId.isNullOrBlank() || card.id in busyInterestCardIds) {
            return
        }
        busyInterestCardIds = busyInterestCardIds + card.id
        // Only saving marks a card as saving. The removal at the end is harmless for other
        // actions.
        if (action == "save_bookmark") {
            savingInterestCardIds = savingInterestCardIds + card.id
        }
        val account = currentAccount()
        viewModelScope.launch {
            actOnInterestCard(action, card, account, recordId)
        }
    }

    private suspend fun actOnInterestCard(
        action: String,
        card: InterestCardUi,
        account: AccountIdentity,
        recordId: String,
    ) {
            runCatching {
                runtimeClient.actOnInterestCard(
                    baseUrl = runtimeBaseUrl,
                    account = account,
                    recordId = recordId,
                    card = card,
                    action = action,
                )
            }.onSuccess { result ->
                if (result.ok) {
                    // The service may report several handled ids; an empty set falls back to this card
                    // alone. For example, less_like_this with {a, b} drops both cards.
                    val affectedIds = result.handledCardIds.ifEmpty { setOf(card.id) }
                    interestCards = when (action) {
                        "less_like_this" -> interestCards.filterNot { it.id in affectedIds }
                        "save_bookmark" -> {
                            val marked = card.copy(
                                expanded = true,
                                saved = true,
                            )
                            // The new copy goes first, and distinctBy keeps the first match, so it
                            // replaces any older bookmark with the same id.
                            interestBookmarks = (listOf(marked) + interestBookmarks).distinctBy { it.id }
                            interestCards.map { entry ->
                                if (entry.id == card.id) entry.copy(
                                    saved = true,
                                ) else entry
                            }
                        }
                        "expand_confirmed" -> interestCards.map { entry ->
                            if (entry.id == card.id) entry.copy(
                                expanded = true,
                            ) else entry
                        }
                        else -> if (result.cards.isNotEmpty()) {
                            // Other actions merge in the cards the service returned; an empty reply
                            // leaves the list unchanged.
                            mergeInterestCards(interestCards, result.cards.map { it.toUi() })
                        } else {
                            interestCards
                        }
                    }
                    // A reply without a record id keeps the current one.
                    interestCardsRecordId = result.recordId ?: interestCardsRecordId
                    interestCardsStatus = when (action) {
                        "less_like_this" -> uiText("已标记不感兴趣。", "Marked as less interested.")
                        "save_bookmark" -> uiText("已收藏这张兴趣卡片。", "Saved this interest card.")
                        "expand_confirmed" -> uiText("已展开这张兴趣卡片。", "Expanded this interest card.")
                        else -> uiText("已处理这张兴趣卡片。", "This interest card was handled.")
                    }
                } else {
                    interestCardsStatus = result.error ?: uiText("兴趣卡片反馈保存失败。", "Interest card feedback could not be saved.")
                }
                // The bookmark list is refreshed even when result.ok is false.
                if (action == "save_bookmark") {
                    refreshInterestBookmarks()
                }
            }.onFailure { error ->
                interestCardsStatus = error.message ?: uiText("兴趣卡片反馈保存失败。", "Interest card feedback could not be saved.")
            }
            // Saving state is only set for bookmarks, but busy state is cleared for every action,
            // after success or failure.
            if (action == "save_bookmark") {
                savingInterestCardIds = savingInterestCardIds - card.id
            }
            busyInterestCardIds = busyInterestCardIds - card.id
    }

    /**
     * Collapsing is local to both lists and sends no request. Expanding goes through
     * expandInterestCard.
     */
    fun toggleInterestCardExpansion(card: InterestCardUi) {
        if (card.expanded) {
            interestCards = interestCards.map { entry ->
                if (entry.id == card.id) entry.copy(expanded = false) else entry
            }
            interestBookmarks = interestBookmarks.map { entry ->
                if (entry.id == card.id) entry.copy(expanded = false) else entry
            }
        } else {
            expandInterestCard(card)
        }
    }

    /**
     * Fetches a card's full content and marks it expanded in both lists. expandingInterestCardIds
     * is separate from busyInterestCardIds, so an expand can run while a save is pending.
     */
    fun expandInterestCard(card: InterestCardUi) {
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可展开兴趣卡片。", "Login to expand interest cards.")
            return
        }
        val now = Instant.now()
        if (!card.isActiveAt(now)) {
            pruneExpiredInterestCards()
            return
        }
        // A second tap during a running expand is ignored.
        if (card.id in expandingInterestCardIds) {
            return
        }
        expandingInterestCardIds = expandingInterestCardIds + card.id
        val account = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.expandInterestCard(
                    baseUrl = runtimeBaseUrl,
                    account = account,
                    card = card,
                )
            }.onSuccess { result ->
                // Merges the expanded content into the matching card, keeping existing text where the result is blank.
                fun applyExpanded(entry: InterestCardUi): InterestCardUi {
                    if (entry.id != card.id) {
                        return entry
                    }
                    // Blank fields in the reply keep the card's current values. For example, a
                    // blank reply detail with a blank entry detail leaves detail equal to the
                    // summary.
                    val fullCard = entry.copy(
                        title = result.title.ifBlank { entry.title },
                        summary = result.summary.ifBlank { entry.summary },
                        detail = result.detail.ifBlank { entry.detail.ifBlank { entry.summary } },
                        whyRelevant = result.whyRelevant.ifBlank { entry.whyRelevant },
                        topic = result.topic.ifBlank { entry.topic },
                        sourceLabel = result.sourceLabel.ifBlank { entry.sourceLabel },
                        sourceUrl = result.sourceUrl.ifBlank { entry.sourceUrl },
                        expanded = true,
                    )
                    return fullCard
                }

                if (result.ok) {
                    // This is checked before the lists change. A card found only among the saved
                    // bookmarks is expanded without the follow-up action.
                    val shouldMarkExpanded = interestCards.any { it.id == card.id }
                    interestCards = interestCards.map { entry ->
                        applyExpanded(entry)
                    }
                    interestBookmarks = interestBookmarks.map { entry ->
                        applyExpanded(entry)
                    }
                    if (shouldMarkExpanded) {
                        // The confirmation takes the normal action path. It is skipped if the card
                        // is busy, and it may replace interestCards with the cards the service
                        // returns.
                        actOnInterestCard(card, "expand_confirmed")
                    }
                } else {
                    // A non-ok reply changes no card and only reports the error.
                    interestCardsStatus = result.error ?: uiText("兴趣卡片暂时展开失败。", "This interest card could not be expanded.")
                }
            }.onFailure { error ->
                interestCardsStatus = error.message ?: uiText("兴趣卡片暂时展开失败。", "This interest card could not be expanded.")
            }
            // Released after success or failure, so the card can be expanded again.
            expandingInterestCardIds = expandingInterestCardIds - card.id
        }
    }

    /**
     * A forced location takes the place of the one read from the device. The label is resolved
     * only when a location exists, so a missing location yields a null label. The local time is an
     * ISO-8601 timestamp with offset, and the locale is a BCP 47 tag such as en-US.
     */
    private fun readDeviceContext(forcedCoarseLocation: CoarseLocation? = null): DeviceContext {
        val zoneId = ZoneId.systemDefault()
        val coarseLocation = forcedCoarseLocation ?: readCoarseLocation()
        return DeviceContext(
            localTimeIso = Instant.now().atZone(zoneId).toOffsetDateTime().toString(),
            timeZoneId = zoneId.id,
            localeTag = Locale.getDefault().toLanguageTag(),
            coarseLocation = coarseLocation,
            coarseLocationLabel = coarseLocation?.let { resolveCoarseLocationLabel(it) },
        )
    }

    // Refreshes the coarse location before sending only when the message needs it and names no place itself.
    private suspend fun readDeviceContextForMessage(text: String): DeviceContext {
        // The plain context is read first so that every early exit can return it unchanged.
        val context = withContext(Dispatchers.IO) { readDeviceContext() }
        // The slow location request is skipped when the text needs no location, already names a
        // place, or neither location permission is granted.
        if (!requiresLocationContext(text) || containsExplicitLocation(text) || !hasLocationPermission()) {
            return context
        }
        val freshLocation = requestFreshCoarseLocationForSend()
        // When the fresh request yields null, the coarse location from the first read is reused,
        // so a location already known is not lost.
        return withContext(Dispatchers.IO) { readDeviceContext(freshLocation ?: context.coarseLocation) }
    }

    private fun hasLocationPermission(): Boolean {
        val coarseGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val fineGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant is enough for the coarse lookups done here.
        return coarseGranted || fineGranted
    }

    /**
     * Returns the newest last-known fix across all three providers, reduced to coarse form. It
     * returns null when legalRequiredAccepted is false, permission is missing, there is no
     * location service, or no provider has a cached fix.
     */
    private fun readCoarseLocation(): CoarseLocation? {
        if (!legalRequiredAccepted) return null

        val hasPermission = hasLocationPermission()
        if (!hasPermission) return null

        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // runCatching per provider skips any provider that throws instead of aborting the lookup.
        // maxByOrNull on time picks the most recent fix, so a network fix at time 1000 wins over a
        // GPS fix at 900.
        @Suppress("MissingPermission")
        return listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { location -> location.time }
            ?.toCoarseLocation()
    }

    /**
     * This refresh is fire-and-forget: the callback later writes deviceContext on the main
     * executor and nothing waits for it. getCurrentLocation needs API level R, so older devices
     * return at once.
     */
    private fun requestFreshCoarseLocation() {
        if (!hasLocationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Picks the first enabled provider in the order network, GPS, passive; a provider whose
        // enabled check throws counts as disabled.
        val provider = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).firstOrNull { name -> runCatching { manager.isProviderEnabled(name) }.getOrDefault(false) } ?: return

        // Any exception thrown by the platform call is swallowed, leaving deviceContext as it was.
        runCatching {
            @Suppress("MissingPermission")
            manager.getCurrentLocation(provider, CancellationSignal(), appContext.mainExecutor) { location ->
                if (location != null) {
                    viewModelScope.launch {
                        deviceContext = withContext(Dispatchers.IO) { readDeviceContext(location.toCoarseLocation()) }
                    }
                }
            }
        }
    }

    private suspend fun requestFreshCoarseLocationForSend(): CoarseLocation? {
        if (!hasLocationPermission()) return null
        // The cached fix is read first so that every early exit and the timeout have a fallback.
        val cached = readCoarseLocation()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return cached
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return cached
        val provider = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).firstOrNull { name -> runCatching { manager.isProviderEnabled(name) }.getOrDefault(false) } ?: return cached

        // Wait briefly for a fresh fix; fall back to the last known location.
        val fresh = withTimeoutOrNull(4_000) {
            RequestFreshCoarseLocationFresh(manager, provider, this@AvatarViewModel).fetch()
        }
        // fresh is null either after a timeout or after a null or failed fix; in both cases the
        // cached fix is used.
        return fresh ?: cached
    }

    /**
     * The rules run in order and the first match wins. A non-blank place label takes precedence
     * over raw coordinates, and text that names a place is returned unchanged. For example, the
     * label Springfield with "weather tomorrow" becomes "Springfield weather tomorrow" in English.
     */
    private fun resolveOutboundMessage(text: String, context: DeviceContext): String {
        val hasExplicitLocation = containsExplicitLocation(text)
        // A blank label counts as absent, so such text falls through to the coordinate branches.
        val locationText = context.coarseLocationLabel?.takeIf { it.isNotBlank() }

        if (locationText != null && isWeatherQuestion(text) && !hasExplicitLocation) {
            return uiText("$locationText$text", "$locationText $text")
        }

        if (locationText != null && isLocalInfoQuestion(text) && !hasExplicitLocation) {
            return uiText(
                "$locationText 附近：$text",
                "Near $locationText: $text",
            )
        }

        val coarseLocation = context.coarseLocation
        // Reached only when there is no usable label but coordinates exist; weather text asks
        // about the current location without putting coordinates in it.
        if (isWeatherQuestion(text) && coarseLocation != null && !hasExplicitLocation) {
            return uiText(
                "$text. Please answer for the weather near my current location.",
                "$text. Please answer for the weather near my current location.",
            )
        }

        // When there are neither a label nor coordinates, local questions are sent exactly as
        // written.
        if (isLocalInfoQuestion(text) && !hasExplicitLocation) {
            return if (coarseLocation != null) {
                uiText(
                    "$text. My approximate location is latitude ${coarseLocation.latitude}, longitude ${coarseLocation.longitude}; answer using nearby local information.",
                    "$text. My approximate location is latitude ${coarseLocation.latitude}, longitude ${coarseLocation.longitude}; answer using nearby local information.",
                )
            } else {
                text
            }
        }

        return text
    }

    /**
     * Matching is plain substring search, so an English keyword counts even inside a longer word,
     * as "rain" does in "rainy".
     */
    private fun isWeatherQuestion(text: String): Boolean {
        return text.contains("天气") ||
            text.contains("下雨") ||
            text.contains("气温") ||
            text.contains("冷不冷") ||
            text.contains("热不热") ||
            text.contains("weather", ignoreCase = true) ||
            text.contains("rain", ignoreCase = true) ||
            text.contains("temperature", ignoreCase = true)
    }

    /**
     * A bare "where" is enough to mark text as a local question.
     */
    private fun isLocalInfoQuestion(text: String): Boolean {
        return text.contains("周边") ||
            text.contains("附近") ||
            text.contains("当地") ||
            text.contains("本地") ||
            text.contains("nearby", ignoreCase = true) ||
            text.contains("where", ignoreCase = true) ||
            text.contains("去哪") ||
            text.contains("nearby", ignoreCase = true) ||
            text.contains("local", ignoreCase = true) ||
            isLocalDiningRecommendation(text)
    }

    private fun isLocalDiningRecommendation(text: String): Boolean {
        val diningKeyword = Regex(
            "(?:海鲜|吃饭|聚餐|餐厅|饭店|餐馆|菜馆|火锅|烧烤|咖啡|下午茶|夜宵|早餐|午餐|晚餐|酒吧|restaurant|cafe|coffee|bar|seafood|dining)",
            RegexOption.IGNORE_CASE,
        )
        val localRecommendIntent = Regex(
            "(?:附近|周边|本地|当地|去哪(?:儿)?吃|哪里吃|哪家|门店|请吃|请客|聚餐|宴请|有什么推荐|推荐(?:一家|几家|店|餐厅|饭店|餐馆)?|nearby|near me|where (?:can|should) (?:we|i) eat|restaurant recommendation|recommend (?:a )?(?:restaurant|cafe|bar))",
            RegexOption.IGNORE_CASE,
        )
        return diningKeyword.containsMatchIn(text) && localRecommendIntent.containsMatchIn(text)
    }

    private fun requiresLocationContext(text: String): Boolean {
        return isWeatherQuestion(text) || isLocalInfoQuestion(text)
    }

    /**
     * This is the public check a caller can run before sending. It is true only when the text
     * would use location, names no place, and neither location permission is granted.
     */
    fun shouldRequestLocationPermission(text: String): Boolean {
        return requiresLocationContext(text) && !containsExplicitLocation(text) && !hasLocationPermission()
    }

    /**
     * Matches two or more CJK characters followed by an administrative suffix or a listed city
     * name. Latin-script place names are never detected, so English text always counts as naming
     * no place.
     */
    private fun containsExplicitLocation(text: String): Boolean {
        return Regex(
            "[\\u4e00-\\u9fa5]{2,}(市|区|县|镇|省|上海|北京|深圳|广州|杭州|苏州|南京|成都|重庆|武汉|西安|天津|青岛|厦门|长沙|郑州|宁波|合肥|福州|昆明|沈阳|大连)",
        ).containsMatchIn(text)
    }

    /**
     * Takes the first geocoder address and prefers locality, then sub-admin area, then admin area,
     * skipping blank values. Any exception yields null, and so does a call on the main thread.
     */
    private fun resolveCoarseLocationLabel(location: CoarseLocation): String? {
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        return runCatching {
            val address = Geocoder(appContext, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
            listOfNotNull(address?.locality, address?.subAdminArea, address?.adminArea)
                .firstOrNull { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Reminders already due are shown immediately and the rest are scheduled. If showing a due
     * reminder fails, it falls through to scheduling. The status message reports both counts.
     */
    private fun scheduleLocalReminderMirror(reminders: List<ReminderItem>) {
        if (!canPostNotifications(appContext)) {
            notificationStatus = uiText(
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
            )
            return
        }
        var scheduledCount = 0
        var deliveredCount = 0
        reminders
            .filter { reminder -> isLocallySchedulableReminder(reminder) }
            .forEach { reminder ->
                if (isDueForLocalCatchUp(reminder) && showReminderNotificationNow(appContext, reminder)) {
                    deliveredCount += 1
                } else if (scheduleReminderNotification(appContext, reminder)) {
                    scheduledCount += 1
                }
            }
        notificationStatus = if (scheduledCount > 0 || deliveredCount > 0) {
            uiText(
                "Registered $scheduledCount future reminder(s); delivered $deliveredCount due reminder(s).",
                "Registered $scheduledCount future reminder(s); delivered $deliveredCount due reminder(s).",
            )
        } else {
            uiText("No future reminders are available to register.", "No future reminders are available to register.")
        }
    }

    /**
     * There are two passes. First, events that may not notify, plus goal check-in and stagnation
     * events in every case, are appended to chat once each; this happens even when notifications
     * are off. Second, events allowed to notify are posted.
     */
    private fun showProactiveEventNotifications(events: List<ProactiveNotificationEvent>) {
        if (proactivePausedLocal) return
        events
            .filter { event -> !event.notificationAllowed || event.kind in setOf("goal_checkin", "goal_stagnation") }
            .forEach { event ->
                if (!hasProactiveChatMessageAppended(appContext, event)) {
                    appendChatMessage("assistant", event.note)
                    // The event is marked only after its message is appended, and the marker check
                    // above keeps a repeated event from being appended twice.
                    markProactiveChatMessageAppended(appContext, event)
                }
            }
        if (!canPostNotifications(appContext)) return
        var deliveredCount = 0
        events
            .filter { event -> event.notificationAllowed }
            .forEach { event ->
                if (showProactiveNotificationNow(appContext, event)) {
                    deliveredCount += 1
                }
            }
        // The status is replaced only when something was delivered, so an earlier status otherwise
        // stays visible.
        if (deliveredCount > 0) {
            notificationStatus = uiText(
                "Delivered $deliveredCount proactive reminder(s).",
                "Delivered $deliveredCount proactive reminder(s).",
            )
        }
    }

    /**
     * When notifications are off or nothing is scheduled, notificationStatus keeps its previous
     * value.
     */
    private fun scheduleLocalGoalCheckinMirror(goals: List<GoalItem>) {
        if (!canPostNotifications(appContext)) return
        var scheduledCount = 0
        goals.forEach { goal ->
            if (scheduleGoalCheckinNotification(appContext, goal)) {
                scheduledCount += 1
            }
        }
        if (scheduledCount > 0) {
            notificationStatus = uiText(
                "Registered $scheduledCount goal follow-up reminder(s).",
                "Registered $scheduledCount goal follow-up reminder(s).",
            )
        }
    }

    /** The automatic check at start, at most once a day; a newer release raises the prompt. */
    fun checkAppUpdateIfDue() {
        if (System.currentTimeMillis() - prefs.getLong("app_update_last_check_at", 0L) < 24 * 60 * 60 * 1000L) return
        checkAppUpdate(showPrompt = true, automatic = true)
    }
}

private const val PREFS_NAME = "avatar_code_android"
private const val PREF_PROACTIVE_PAUSED = "proactive_paused_local"
private const val PREF_BACKGROUND_SYNC_USERS = "background_sync_enabled_users"

/**
 * Thrown inside the classification poll to stop it, and its message becomes the shown status.
 */
private class MemoryClassificationUnavailable(message: String) : RuntimeException(message)
