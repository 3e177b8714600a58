/*
 * Holds the app's whole screen state as Compose snapshot fields, restored from one private
 * preferences file and a token vault while the view model is built. Kotlin runs these property
 * initializers top to bottom and then the init block, so each initializer may read only fields
 * declared above it. The two lazy controllers are built on first access instead, so their gate
 * lambdas can read fields declared further down. Every remote call shown goes through the single
 * RuntimeClient, wrapped by controllers whose gates read consent, privacy lock, minor protection,
 * guest mode and the token at call time. The init block starts account-bound work only when minor
 * protection is off.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// This view model composes runtime networking, account state, companion state, voice,
// local notifications, reminders, chat messages, memory review, and compact overview state.
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Plain counter, not Compose state, so changing it never triggers recomposition; every
     * interaction and fact-sharing context captures its value at the moment the context is built.
     */
    private var accountDataGeneration = 0L
    /**
     * Created before the other fields because most initializers below read persisted values from
     * this one private file.
     */
    private val prefs = application.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
    /**
     * Both helpers receive this same preferences instance rather than opening a file of their own.
     */
    private val firstMeetingState = FirstMeetingState(prefs)
    private val chatWelcomeState = ChatWelcomeState(prefs)
    private var chatWelcomeVisible by mutableStateOf(false)
    private val minorProtectionStore = MinorProtectionStore(application)
    private val privacyLockStore = PrivacyLockStore(application)
    private var minorProtectionEnabled by mutableStateOf(minorProtectionStore.enabled)
    private var privacyLockEnabled by mutableStateOf(privacyLockStore.enabled)
    private var privacyLockGraceSeconds by mutableStateOf(privacyLockStore.graceSeconds)
    /**
     * Seeded from the enabled flag, so an enabled lock always starts in the locked state after the
     * view model is created.
     */
    private var privacyLocked by mutableStateOf(privacyLockStore.enabled)
    private var privacyLockAutoPromptAttempted by mutableStateOf(false)
    /**
     * A plain field rather than snapshot state, so updates to it are not observed by Compose; it
     * starts at -1L.
     */
    private var privacyLockPausedAtElapsedMs: Long = -1L
    private var systemMinorProtectionState by mutableStateOf(SystemMinorProtectionState.Unknown)
    /**
     * The predicate negates minorProtectionStore.enabled each time it is invoked, so it follows
     * the store itself rather than the minorProtectionEnabled snapshot taken above.
     */
    private val runtimeClient = RuntimeClient { !minorProtectionStore.enabled }
    private val appContext = application.applicationContext
    private val chatSessionStore = ChatSessionStore(appContext)
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate runs
     * work at once when already on the main thread; this scope is separate from viewModelScope.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy defers construction until first access, by which point every field declared below,
     * including those the gate lambda reads, has been initialized.
     */
    private val conversationInteractions by lazy {
        ConversationInteractionController(
            viewModelScope,
            {
                // All six conditions are read when the lambda runs; if any fails, for example a
                // guest session that still holds a non-blank token, the lambda yields null instead
                // of a context.
                if (legalRequiredAccepted && runtimeAccessPolicy.conversationInteractionsEnabled && !privacyLocked &&
                    !isMinorProtectionActive() && !isGuestMode && accountAccessToken.isNotBlank()
                ) {
                    // The context holds the account, base URL and generation only; the access
                    // token is not captured and is read from accountAccessToken when the remote
                    // call runs.
                    ConversationInteractionContext(currentAccount(), runtimeBaseUrl, accountDataGeneration)
                } else {
                    null
                }
            },
            { ensureGenerationAllowed() },
            { context, interactionType, targetId, payload ->
                runtimeClient.conversationInteraction(
                    identity = context.account,
                    baseUrl = context.baseUrl,
                    accessToken = accountAccessToken,
                    interactionType = interactionType,
                    targetId = targetId,
                    payload = payload,
                )
            },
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
            remoteCall = { context, factId, enabled, scope ->
                runtimeClient.updateMemoryFactSharing(
                    identity = context.account,
                    baseUrl = context.baseUrl,
                    accessToken = accountAccessToken,
                    factId = factId,
                    enabled = enabled,
                    scope = scope,
                )
            },
            accessDenied = ::memoryFactSharingDenied,
            replaceFact = { wire ->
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
            afterLoaded = {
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

    private var selectedTab by mutableStateOf(AppTab.Chat)
    private var requestedAccountSection by mutableStateOf<AccountSection?>(null)
    private var requestedMemoryDestination by mutableStateOf<MemoryDestination?>(null)
    private var requestedAccountDestination by mutableStateOf<AccountDestination?>(null)
    private var navigationReadOnly by mutableStateOf<NavigationDestination?>(null)
    /**
     * A plain field, not snapshot state, so changing it alone does not recompose anything.
     */
    private var navigationReadOnlyOrigin = AppTab.Chat
    private var navigationFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
    private var navigationLoadStatus by mutableStateOf("")
    private var navigationReadOnlyLoading by mutableStateOf(false)
    private var authCompletionSequence by mutableStateOf(0)
    /**
     * Both keys are read with a null default, so a fresh install passes two nulls to
     * resolveAppUiTheme.
     */
    private var selectedTheme by mutableStateOf(
        resolveAppUiTheme(
            storedTheme = prefs.getString("ui_theme", null),
            migrationMarker = prefs.getString("ui_theme_set", null),
        )
    )
    /**
     * Declared before uiLanguageBootstrap, which reads it, and before the first later initializer
     * that calls uiText.
     */
    private var selectedUiLanguage by mutableStateOf(normalizedUiLanguage(prefs.getString("ui_language", null)))
    // Applies the stored UI language override while the view model is constructed.
    private val uiLanguageBootstrap: Unit = applyUiLanguageOverride(selectedUiLanguage)
    // Resolve the runtime base URL at construction time.
    private var runtimeBaseUrl by mutableStateOf(initialRuntimeBaseUrl())
    /**
     * getString already returns the default when the key is missing; the elvis repeats it only to
     * satisfy the nullable return type.
     */
    private var accountSessionId by mutableStateOf(prefs.getString("account_session_id", "android-mvp-session") ?: "android-mvp-session")
    /**
     * The token comes from AccountAccessTokenVault rather than from the preferences file that
     * holds the other account fields.
     */
    private var accountAccessToken by mutableStateOf(AccountAccessTokenVault.read(appContext))
    private var accountUserId by mutableStateOf(prefs.getString("account_user_id", "android-mvp-user") ?: "android-mvp-user")
    /**
     * The memory scope falls back to the same default value as the user id above.
     */
    private var accountMemoryScope by mutableStateOf(prefs.getString("account_memory_scope", "android-mvp-user") ?: "android-mvp-user")
    internal var accountMode by mutableStateOf(initialAccountMode())
    /**
     * Derived once from accountMode at construction, which is why it must come after accountMode;
     * later mode changes do not recompute it.
     */
    private var showStandaloneAuthEntry by mutableStateOf(shouldShowStandaloneAuthEntry(accountMode))
    private var guestId by mutableStateOf(stableGuestId())
    /**
     * Clamped to 0..10 and defaulting to 10 when absent: a stored 15 becomes 10 and a stored -3
     * becomes 0.
     */
    private var guestRemainingReplies by mutableStateOf(prefs.getInt("guest_remaining_replies", 10).coerceIn(0, 10))
    private var guestDisplayName by mutableStateOf(prefs.getString("guest_display_name", null))
    private var guestDisplayNameLocked by mutableStateOf(prefs.getBoolean("guest_display_name_locked", false))
    /**
     * Needs both the flag and an exact match of the stored version; a device that accepted an
     * older version reads false here while the pending check below reads true, and a blank stored
     * version with the flag unset leaves both false.
     */
    private var legalRequiredAccepted by mutableStateOf(
        prefs.getBoolean("legal_required_accepted", false) &&
            prefs.getString("legal_policy_version", "") == "2026-10-26-store-v2",
    )
    // Pending when flagged, or when an earlier, different policy version was accepted.
    private var legalPolicyUpdatePending by mutableStateOf(
        prefs.getBoolean("legal_policy_update_pending", false) ||
            (
                prefs.getString("legal_policy_version", "")?.isNotBlank() == true &&
                    prefs.getString("legal_policy_version", "") != "2026-10-26-store-v2"
                ),
    )
    private var legalImprovementAccepted by mutableStateOf(prefs.getBoolean("legal_improvement_accepted", false))
    private var isSubmittingLegalConsent by mutableStateOf(false)
    private var legalConsentError by mutableStateOf<String?>(null)
    /**
     * A stored name that is blank counts as missing, so the uiText fallback is used for both
     * absent and blank values.
     */
    private var companionDisplayName by mutableStateOf(prefs.getString(companionNamePreferenceKey(), null)?.takeIf { it.isNotBlank() } ?: uiText("小伴", "Banivia"))
    private var firstMeetingCompleted by mutableStateOf(readFirstMeetingCompleted())
    private var namingPreferences by mutableStateOf<NamingPreferences?>(null)
    private var namingOnboardingVisible by mutableStateOf(false)
    /**
     * Onboarding steps start counting at 1.
     */
    private var namingOnboardingStep by mutableStateOf(1)
    private var isLoadingNamingPreferences by mutableStateOf(false)
    private var isSavingNamingPreferences by mutableStateOf(false)
    private var namingError by mutableStateOf<String?>(null)
    private var showChatStarterGuide by mutableStateOf(false)
    private var isRequestingRegistrationCode by mutableStateOf(false)
    private var smsAuthCodeSentTo by mutableStateOf<String?>(null)
    private var isRegisteringAccount by mutableStateOf(false)
    private var isLoggingInAccount by mutableStateOf(false)
    private var isRequestingPasswordReset by mutableStateOf(false)
    private var isCheckingAppUpdate by mutableStateOf(false)
    private var latestAndroidRelease by mutableStateOf<AndroidRelease?>(null)
    private var appUpdateStatus by mutableStateOf<AppUpdateStatus?>(null)
    private var showAppUpdatePrompt by mutableStateOf(false)
    private var localAvatarPath by mutableStateOf<String?>(null)
    private var officialAvatarPath by mutableStateOf<String?>(null)
    /**
     * Each remote call first runs check, which throws IllegalStateException with the message
     * avatar_access_locked when locked, minor-protected or lacking consent; unlike the context
     * gates above, it does not test guest mode or the token.
     */
    private val avatarCommerce = AvatarCommerceController(
        prefs = prefs,
        scope = viewModelScope,
        avatarRepository = AvatarImageRepository(appContext),
        remoteCall = { endpoint, identity, baseUrl, accessToken, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "avatar_access_locked" }
            runtimeClient.avatarCommerce(endpoint, identity, baseUrl, accessToken, body)
        },
        onOfficialAvatarApplied = { officialPath, clearLocal ->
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
    private val benefitCommerce = BenefitCommerceController(
        prefs = prefs,
        scope = viewModelScope,
        remoteCall = { endpoint, identity, baseUrl, accessToken, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "benefit_access_locked" }
            runtimeClient.avatarCommerce(endpoint, identity, baseUrl, accessToken, body)
        },
    )
    /**
     * History and referral below share one failure message, so that message alone does not say
     * which of the two was blocked.
     */
    private val commerceHistory = CommerceHistoryController(
        scope = viewModelScope,
        remoteCall = { endpoint, identity, baseUrl, accessToken, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "commerce_access_locked" }
            runtimeClient.avatarCommerce(endpoint, identity, baseUrl, accessToken, body)
        },
    )
    private val commerceReferral = CommerceReferralController(
        scope = viewModelScope,
        remoteCall = { endpoint, identity, baseUrl, accessToken, body ->
            check(!privacyLocked && !isMinorProtectionActive() && legalRequiredAccepted) { "commerce_access_locked" }
            runtimeClient.avatarCommerce(endpoint, identity, baseUrl, accessToken, body)
        },
    )
    private var accountSaveStatus by mutableStateOf(uiText("This identity is used for shared service sessions, memory, and reminders.", "This identity is used for shared service sessions, memory, and reminders."))
    private var health by mutableStateOf<HealthStatus?>(null)
    private var lastHealthUrl by mutableStateOf("")
    private var runtimeSaveStatus by mutableStateOf(uiText("Requests use the shared service address saved here.", "Requests use the shared service address saved here."))
    private var llmTestStatus by mutableStateOf<String?>(null)
    private var companionState by mutableStateOf<CompanionState?>(null)
    private var accountSyncStatus by mutableStateOf<String?>(null)
    private var accountSecurityStatus by mutableStateOf<String?>(null)
    private var accountProfile by mutableStateOf<AccountProfile?>(null)
    private var contactAuthorizationPhone by mutableStateOf<String?>(null)
    private var contactAuthorizationStatus by mutableStateOf<String?>(null)
    /**
     * Until replaced, the default policy's conversationInteractionsEnabled decides whether the
     * interaction gate can pass.
     */
    private var runtimeAccessPolicy by mutableStateOf(RuntimeAccessPolicy())
    private var accountSecurityMessage by mutableStateOf<String?>(null)
    private var isAccountSecurityBusy by mutableStateOf(false)
    /**
     * Deadlines come from storage while the clock starts at construction time; the ticker started
     * in init is what keeps the countdown moving.
     */
    private var verificationDeadlines by mutableStateOf(readStoredVerificationDeadlines())
    private var verificationCountdownNow by mutableStateOf(System.currentTimeMillis())
    private var engagementSummary by mutableStateOf<EngagementSummary?>(null)
    private var engagementLedger by mutableStateOf<List<EngagementEntry>>(emptyList())
    private var engagementStatus by mutableStateOf(uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points."))
    private var isLoadingEngagement by mutableStateOf(false)
    private var billingOverview by mutableStateOf<BillingOverview?>(null)
    private var profileEntitlement by mutableStateOf<ProfileEntitlement?>(null)
    private var sharingAuthorizedCount by mutableStateOf<Int?>(null)
    private var selectedBillingProductId by mutableStateOf<String?>(null)
    private var currentBillingOrder by mutableStateOf<PendingBillingOrder?>(null)
    private var billingStatus by mutableStateOf(uiText("正在读取会员状态。", "Loading membership status."))
    private var isBillingBusy by mutableStateOf(false)
    private var wechatPayLaunchRequest by mutableStateOf<WeChatPayLaunchRequest?>(null)
    private var isRefreshingCompanionState by mutableStateOf(false)
    private var companionStateError by mutableStateOf<String?>(null)
    private var companionStateNotice by mutableStateOf<String?>(null)
    private var deviceContext by mutableStateOf(readDeviceContext())
    private var qrLoginPayload by mutableStateOf<String?>(null)
    private var qrLoginStatus by mutableStateOf(uiText("Scan the Web QR code with the signed-in Android app, then approve binding.", "Scan the Web QR code with the signed-in Android app, then approve binding."))
    private var qrLoginError by mutableStateOf<String?>(null)
    private val qrScanFlow = QrScanFlow()
    private var qrScanUi by mutableStateOf(QrScanSnapshot())
    private var qrCameraPermissionRequestNonce by mutableStateOf(0L)
    private var isResolvingQrLogin by mutableStateOf(false)
    private var isApprovingQrLogin by mutableStateOf(false)
    private var isCheckingHealth by mutableStateOf(false)
    private var healthError by mutableStateOf<String?>(null)
    private var pendingInput by mutableStateOf("")
    private var chatInputFocused by mutableStateOf(false)
    private var chatStickerSheetOpen by mutableStateOf(false)
    private var openRememberMessageId by mutableStateOf<String?>(null)
    private var isSending by mutableStateOf(false)
    private var runtimeStatusText by mutableStateOf<String?>(null)
    private var runtimeStreamPreview by mutableStateOf<String?>(null)
    private var chatError by mutableStateOf<String?>(null)
    private var locationPermissionRequestNonce by mutableStateOf(0)
    private var voiceStatus by mutableStateOf(uiText("Voice input uses Android speech recognition, then sends text to the shared service.", "Voice input uses Android speech recognition, then sends text to the shared service."))
    private var notificationStatus by mutableStateOf(uiText("Confirmed reminders are mirrored as local Android notifications.", "Confirmed reminders are mirrored as local Android notifications."))
    /**
     * These three readiness values are sampled once at construction; nothing in these initializers
     * refreshes them.
     */
    private var reminderPermissionReady by mutableStateOf(canPostNotifications(appContext))
    private var exactReminderReady by mutableStateOf(canScheduleExactReminder(appContext))
    private var reminderVerification by mutableStateOf(readReminderNotificationVerification(appContext))
    private var proactivePausedLocal by mutableStateOf(prefs.getBoolean("proactive_paused_local", false))
    /**
     * Always false in guest mode whatever consent is stored; it must follow accountMode and
     * accountUserId, which it reads.
     */
    private var backgroundSyncEnabled by mutableStateOf(accountMode != AccountMode.Guest && userHasBackgroundSyncConsent(prefs, accountUserId))
    private var proactivePreferences by mutableStateOf<ProactivePreferences?>(null)
    private var proactivePreferencesStatus by mutableStateOf(uiText("登录后读取主动陪伴设置。", "Sign in to load proactive companion settings."))
    private var isSavingProactivePreferences by mutableStateOf(false)
    private var relationshipMemoryBadge by mutableStateOf(RelationshipMemoryBadge())
    private var isSavingRelationshipMemorySettings by mutableStateOf(false)
    private var relationshipMemoryStatus by mutableStateOf(uiText("登录后读取关系记忆发现设置。", "Sign in to load relationship memory settings."))
    private var modeHint by mutableStateOf(uiText("小伴", "Companion"))
    private var lastTaskId by mutableStateOf<String?>(null)
    private var pendingConfirmation by mutableStateOf<PendingConfirmation?>(null)
    private var isConfirming by mutableStateOf(false)
    private var isSubmittingFeedback by mutableStateOf(false)
    private var feedbackStatus by mutableStateOf(uiText("请选择问题类型并填写内容。截图和最近对话默认不会上传。", "Choose a category and enter details. Screenshots and recent chat are not uploaded by default."))
    private var systemMessages by mutableStateOf<List<SystemMessage>>(emptyList())
    private var systemMessagesStatus by mutableStateOf<String?>(null)
    private var isRefreshingSystemMessages by mutableStateOf(false)
    private var isRefreshingOverview by mutableStateOf(false)
    private var overviewError by mutableStateOf<String?>(null)
    private var reminders by mutableStateOf<List<ReminderItem>>(emptyList())
    /**
     * getStringSet may return null, which is turned into an empty set.
     */
    private var hiddenReminderKeys by mutableStateOf<Set<String>>(prefs.getStringSet("hidden_reminder_keys", emptySet()) ?: emptySet())
    private var goals by mutableStateOf<List<GoalItem>>(emptyList())
    private var selectedGoalIndex by mutableStateOf(0)
    /**
     * Stored counts below zero are raised to 0, so a stored -2 shows no badge count.
     */
    private var unseenGoalBadgeCount by mutableStateOf(prefs.getInt("goal_tab_unseen_goal_count", 0).coerceAtLeast(0))
    private var unseenReminderBadgeCount by mutableStateOf(prefs.getInt("goal_tab_unseen_reminder_count", 0).coerceAtLeast(0))
    private var memoryOverview by mutableStateOf<MemoryOverview?>(null)
    private var memoryReviews by mutableStateOf<List<MemoryReviewItem>>(emptyList())
    private var stableMemoryFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
    private var hiddenMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
    private var busyMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
    private var busyStableMemoryFactIds by mutableStateOf<Set<String>>(emptySet())
    private var interestCards by mutableStateOf<List<InterestCard>>(emptyList())
    private var interestBookmarks by mutableStateOf<List<InterestCard>>(emptyList())
    private var interestCardsStatus by mutableStateOf(uiText("根据允许的兴趣主题生成一组低频私有兴趣卡片。", "Generate a private low-frequency set from allowed topics."))
    private var interestBookmarksStatus by mutableStateOf(uiText("已收藏的兴趣卡片会显示在这里。", "Saved cards will appear here."))
    private var interestCardsQuota by mutableStateOf<InterestCardQuota?>(null)
    private var interestCardsRecordId by mutableStateOf<String?>(null)
    /**
     * Kept to 1..7 days with a default of 1: a stored 0 becomes 1 and a stored 30 becomes 7.
     */
    private var interestCardRetentionDays by mutableStateOf(prefs.getInt("interest_card_retention_days", 1).coerceIn(1, 7))
    private var interestSubscriptionSummary by mutableStateOf(InterestSubscriptionSummary(emptyList()))
    private var isLoadingInterestCards by mutableStateOf(false)
    private var isLoadingInterestBookmarks by mutableStateOf(false)
    private var busyInterestCardIds by mutableStateOf<Set<String>>(emptySet())
    private var expandingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
    private var savingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
    private var memorySourceName by mutableStateOf(uiText("手动记忆", "Manual memo"))
    private var memoryImportText by mutableStateOf("")
    private var memoryImportStatus by mutableStateOf(uiText("Paste background notes to generate memory drafts for review.", "Paste background notes to generate memory drafts for review."))
    private var isImportingMemory by mutableStateOf(false)
    private var isApplyingMemory by mutableStateOf(false)
    /**
     * LinkedHashMap keeps drafts in insertion order; this field and the next are plain values, so
     * changes to them do not recompose.
     */
    private var stagedMemoryDraftOwners: Map<String, MemoryDraftPhaseOwner> = LinkedHashMap()
    private var resolvedMemoryDraftKeys: Set<String> = emptySet()
    /**
     * A snapshot list mutated in place, so additions and removals are observed without reassigning
     * the field; messages below works the same way.
     */
    private val chatSessions = mutableStateListOf<ChatSession>()
    private var activeChatSessionId by mutableStateOf<String?>(null)
    private var chatSessionStatus by mutableStateOf<String?>(null)
    private var chatScrollRequestNonce by mutableStateOf(0L)
    private val messages = mutableStateListOf<ChatMessage>()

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
}
