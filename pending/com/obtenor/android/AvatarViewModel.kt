/*
 * Holds the app's screen state as Compose snapshot values that the UI reads but only this view
 * model writes, because every public var has a private setter. At construction it opens one
 * private SharedPreferences file, passes it to several small stores, and seeds the first-meeting,
 * chat-welcome, minor-protection and privacy-lock state from what those stores read back. Network
 * work goes through one RuntimeClient and two lazily built bridges. The bridges pull account and
 * companion values through lambdas, so they see the current state at each call. Beside the
 * observable fields, plain vars and Job handles keep bookkeeping that Compose does not watch, and
 * coroutines run in a main-thread supervisor scope.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Extends AndroidViewModel so the Application is at hand for the preferences file and the
 * application context. Property initializers below run top to bottom, so an eager initializer may
 * only read properties declared above it.
 */
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Only two naming steps exist. namingOnboardingStep starts at Companion and is private, so
     * only this class moves between them.
     */
    private enum class NamingOnboardingStep { Companion, YouFallback }

    /**
     * Single preferences file shared by every store built below. The stores read from it during
     * construction, so they must stay declared after it. MODE_PRIVATE keeps the file readable only
     * by this app.
     */
    internal val prefs: SharedPreferences = application.getSharedPreferences(OBTENOR_PREFS, Context.MODE_PRIVATE)
    internal val firstMeetingState = FirstMeetingState(prefs)
    private val chatWelcomeState = ChatWelcomeState(prefs)
    /**
     * Copied from the store once, at construction. Assigning this state later does not write the
     * store, so the two must be updated together to stay in step.
     */
    var chatWelcomeVisible by mutableStateOf(chatWelcomeState.read())
        private set
    internal val minorProtectionStore = MinorProtectionStore(prefs)
    private val privacyLockStore = PrivacyLockStore(prefs)
    /**
     * Reflects only the locally stored flag. The system's own protection state is kept separately
     * in systemMinorProtectionState.
     */
    var minorProtectionEnabled by mutableStateOf(minorProtectionStore.isEnabledLocally())
        private set
    var privacyLockEnabled by mutableStateOf(privacyLockStore.isEnabled())
        private set
    var privacyLockGraceSeconds by mutableStateOf(privacyLockStore.graceSeconds())
        private set
    /**
     * Starts equal to privacyLockEnabled. With the lock on, a freshly created view model begins
     * locked rather than unlocked. With the lock off, it begins unlocked.
     */
    var privacyLocked by mutableStateOf(privacyLockStore.isEnabled())
        private set
    var privacyLockAutoPromptAttempted by mutableStateOf(false)
        private set
    /**
     * Plain field, not Compose state, so changing it never causes recomposition. Starts at zero.
     */
    private var privacyLockPausedAtElapsedMs = 0L
    /**
     * Queried from the system once, when the view model is created. It keeps that value until this
     * class assigns it again.
     */
    var systemMinorProtectionState by mutableStateOf(AndroidMinorProtection.systemState(AndroidMessagingProfile.capability))
        private set
    /**
     * Built with the RUNTIME_BASE_URL constant, which is also runtimeBaseUrl's starting value.
     * Later changes to runtimeBaseUrl are not passed back into this constructor argument.
     */
    internal val runtimeClient = RuntimeClient(RUNTIME_BASE_URL)
    /**
     * The application context rather than an activity, so the stores and bridges holding it do not
     * keep a destroyed screen alive.
     */
    internal val appContext = application.applicationContext
    internal val chatSessionStore = ChatSessionStore(appContext)
    /**
     * With SupervisorJob, a failing child coroutine does not cancel its siblings. Main.immediate
     * runs a launch at once when the caller is already on the main thread instead of posting it.
     * Either way, state writes from these coroutines land on the main thread.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var verificationCountdownTicker: Job? = null
    private var sharingCountJob: Job? = null
    /**
     * Built on first use, which also lets it refer to properties declared further down. Each
     * argument is a lambda, so the bridge reads the live URL, account and name state at each call
     * rather than values frozen at creation. The avatar lambda prefers officialAvatarPath, falls
     * back to localAvatarPath, and yields null only when both are null.
     */
    private val conversationInteractions by lazy {
        ConversationInteractionBridge(
            runtime = runtimeClient,
            appContext = appContext,
            runtimeBaseUrl = { runtimeBaseUrl },
            accountSessionId = { accountSessionId },
            accountAccessToken = { accountAccessToken },
            accountUserId = { accountUserId },
            accountMemoryScope = { accountMemoryScope },
            companionName = { companionDisplayName },
            cachedAvatarPath = { officialAvatarPath ?: localAvatarPath },
        )
    }
    /**
     * The user lambda fills gaps for a signed-out user. With accountUserId null, the id becomes
     * "guest". With accountMemoryScope null, the scope is "guest:" plus guestId, or
     * "guest:current" when guestId is also null. For example, guestId "g1" with no account gives
     * userId "guest" and scope "guest:g1".
     */
    private val memoryFactSharing by lazy {
        MemoryFactSharingBridge(
            runtime = runtimeClient,
            user = {
                AccountUser(
                    userId = accountUserId ?: "guest",
                    memoryScope = accountMemoryScope ?: "guest:${guestId ?: "current"}",
                    displayName = accountDisplayName(),
                )
            },
        )
    }

    var selectedTab by mutableStateOf(AppTab.Chat)
        private set
    /**
     * Null means nothing is requested. Together with the two request fields below, it starts empty
     * on a new view model.
     */
    var requestedAccountSection by mutableStateOf<AccountSection?>(null)
        private set
    var requestedMemoryDestination by mutableStateOf<MemoryDestination?>(null)
        private set
    var requestedAccountDestination by mutableStateOf<AccountDestination?>(null)
        private set
    /**
     * These counters and flags, like the Job handles, are plain fields rather than Compose state.
     * Writes to them never trigger recomposition, and the UI cannot observe them.
     */
    internal var accountDataGeneration = 0L
    internal var overviewRefreshVersion = 0L
    private var lastAvatarForegroundRefresh = 0L
    private var lastDailyEngagementTouchKey: String? = null
    private var pendingNavigation: NavigationDestination? = null
    internal var navigationGeneration = 0
    private var consentedServicesStarted = false
    private var contactAuthorizationOperation: String? = null
    private var contactAuthorizationTarget: String? = null
    private var contactAuthorizationToken: String? = null
    private var navigationReadOnlyOrigin: AppTab? = null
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

    /**
     * A List held in mutableStateOf is replaced, not edited. Compose notices a change only when a
     * new list is assigned to the field.
     */
    var navigationFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
        private set
    var navigationLoadStatus by mutableStateOf("")
        private set
    var navigationReadOnlyLoading by mutableStateOf(false)
        private set

    var selectedTheme by mutableStateOf(AppTheme.System)
        private set
    var selectedUiLanguage by mutableStateOf(UiLanguage.System)
        private set
    private val uiLanguageBootstrap: Unit = Unit

    /**
     * conversationInteractions reads this through its lambda, so a new value here reaches the
     * bridge on its next call.
     */
    var runtimeBaseUrl by mutableStateOf(RUNTIME_BASE_URL)
        private set
    var accountSessionId by mutableStateOf<String?>(null)
        private set
    var accountAccessToken by mutableStateOf<String?>(null)
        private set
    var accountUserId by mutableStateOf<String?>(null)
        private set
    var accountMemoryScope by mutableStateOf<String?>(null)
        private set
    /**
     * A new view model starts as a guest with every account identifier above set to null.
     */
    var accountMode by mutableStateOf(AccountMode.Guest)
        private set

    var showStandaloneAuthEntry by mutableStateOf(false)
        private set

    private var guestId by mutableStateOf<String?>(null)
        private set

    private var guestRemainingReplies by mutableStateOf<Int?>(null)
        private set

    var guestDisplayName by mutableStateOf("")
        private set

    var guestDisplayNameLocked by mutableStateOf(false)
        private set

    /**
     * All legal consent flags start false, so no consent is assumed until this class sets them.
     */
    var legalRequiredAccepted by mutableStateOf(false)
        private set
    var legalPolicyUpdatePending by mutableStateOf(false)
        private set
    var legalImprovementAccepted by mutableStateOf(false)
        private set
    var isSubmittingLegalConsent by mutableStateOf(false)
        private set
    var legalConsentError by mutableStateOf("")
        private set

    /**
     * Seeded from preferences with surrounding whitespace trimmed. A missing key gives the default
     * "", and a stored null also ends as "". For example, a stored " Kit " becomes "Kit".
     */
    var companionDisplayName by mutableStateOf(
        prefs.getString(COMPANION_DISPLAY_NAME_KEY, "")?.trim().orEmpty(),
    )
        private set
    var firstMeetingCompleted by mutableStateOf(firstMeetingState.read())
        private set

    var namingPreferences by mutableStateOf<NamingPreferences?>(null)
        private set
    var namingOnboardingVisible by mutableStateOf(false)
        private set
    private var namingOnboardingStep by mutableStateOf(NamingOnboardingStep.Companion)
    var isLoadingNamingPreferences by mutableStateOf(false)
        private set
    var isSavingNamingPreferences by mutableStateOf(false)
        private set
    var namingError by mutableStateOf("")
        private set

    /**
     * Must stay declared below firstMeetingCompleted, because reading that delegated property
     * before its delegate is created would fail. The guide starts shown exactly when the first
     * meeting was already completed at construction.
     */
    var showChatStarterGuide by mutableStateOf(firstMeetingCompleted)
        private set

    var qrScanUi by mutableStateOf(ScanUiState.Hidden)
        private set

    private var deferredLocationPermissionText: String? = null
    private var deferredLocationPermissionPrefix: String? = null

    private var feedbackStatus by mutableStateOf("")
        private set

    private var interestCardsQuota by mutableStateOf(InterestCardQuota())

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
    var latestAndroidRelease by mutableStateOf<AndroidRelease?>(null)
        private set
    var appUpdateStatus by mutableStateOf("")
        private set
    var showAppUpdatePrompt by mutableStateOf(false)
        private set

    var localAvatarPath by mutableStateOf<String?>(null)
        private set
    var officialAvatarPath by mutableStateOf<String?>(null)
        private set

    /**
     * Commerce controllers are created eagerly, with no arguments, when the view model is built.
     */
    private val avatarCommerce = AvatarCommerceController()
    private val benefitCommerce = BenefitCommerceController()
    private val commerceHistory = CommerceHistoryController()
    private val commerceReferral = CommerceReferralController()

    var accountSaveStatus by mutableStateOf("")
        private set
    var health by mutableStateOf<HealthResponse?>(null)
        private set

    private var lastHealthUrl by mutableStateOf<String?>(null)
        private set

    var runtimeSaveStatus by mutableStateOf("")
        private set
    var llmTestStatus by mutableStateOf("")
        private set
    var companionState by mutableStateOf<CompanionState?>(null)
        private set
    var accountSyncStatus by mutableStateOf("")
        private set
    var accountSecurityStatus by mutableStateOf<AccountSecurityStatus?>(null)
        private set
    var accountProfile by mutableStateOf<AccountProfile?>(null)
        private set
    var contactAuthorizationPhone by mutableStateOf("")
        private set
    var contactAuthorizationStatus by mutableStateOf("")
        private set
    var runtimeAccessPolicy by mutableStateOf<RuntimeAccessPolicy?>(null)
        private set
    var accountSecurityMessage by mutableStateOf("")
        private set
    var isAccountSecurityBusy by mutableStateOf(false)
        private set
    var verificationDeadlines by mutableStateOf<Map<String, Long>>(emptyMap())
        private set
    var verificationCountdownNow by mutableStateOf(0L)
        private set
    var engagementSummary by mutableStateOf<EngagementSummary?>(null)
        private set
    var engagementLedger by mutableStateOf<List<EngagementLedgerEntry>>(emptyList())
        private set
    var engagementStatus by mutableStateOf("")
        private set
    var isLoadingEngagement by mutableStateOf(false)
        private set
    var billingOverview by mutableStateOf<BillingOverview?>(null)
        private set
    var profileEntitlement by mutableStateOf<ProfileEntitlement?>(null)
        private set

    private var wechatPayLaunchRequest by mutableStateOf<WechatPayLaunchRequest?>(null)
        private set

    var isRefreshingCompanionState by mutableStateOf(false)
        private set
    var companionStateError by mutableStateOf("")
        private set
    var companionStateNotice by mutableStateOf("")
        private set
    var deviceContext by mutableStateOf<DeviceContext?>(null)
        private set
    var qrLoginPayload by mutableStateOf<String?>(null)
        private set
    var qrLoginStatus by mutableStateOf("")
        private set
    var qrLoginError by mutableStateOf("")
        private set
    private val qrScanFlow = QrScanFlow()
    var qrCameraPermissionRequestNonce by mutableStateOf(0)
        private set
    var isResolvingQrLogin by mutableStateOf(false)
        private set
    var isApprovingQrLogin by mutableStateOf(false)
        private set
    var isCheckingHealth by mutableStateOf(false)
        private set
    var healthError by mutableStateOf("")
        private set

    private var qrAuthEpoch = 0L

    var pendingInput by mutableStateOf("")
        private set

    var chatInputFocused by mutableStateOf(false)
        private set

    var chatStickerSheetOpen by mutableStateOf(false)
        private set

    var openRememberMessageId by mutableStateOf<String?>(null)
        private set

    var isSending by mutableStateOf(false)
        private set
    var runtimeStatusText by mutableStateOf("")
        private set
    var runtimeStreamPreview by mutableStateOf("")
        private set
    var chatError by mutableStateOf("")
        private set
    var locationPermissionRequestNonce by mutableStateOf(0)
        private set
    var voiceStatus by mutableStateOf("")
        private set
    var notificationStatus by mutableStateOf("")
        private set
    var reminderPermissionReady by mutableStateOf(false)
        private set
    var exactReminderReady by mutableStateOf(false)
        private set
    var reminderVerification by mutableStateOf<ReminderVerification?>(null)
        private set
    var proactivePausedLocal by mutableStateOf(false)
        private set
    var backgroundSyncEnabled by mutableStateOf(false)
        private set
    var proactivePreferences by mutableStateOf<ProactivePreferences?>(null)
        private set
    var proactivePreferencesStatus by mutableStateOf("")
        private set
    var isSavingProactivePreferences by mutableStateOf(false)
        private set
    var relationshipMemoryBadge by mutableStateOf<String?>(null)
        private set
    var isSavingRelationshipMemorySettings by mutableStateOf(false)
        private set
    var relationshipMemoryStatus by mutableStateOf("")
        private set
    var modeHint by mutableStateOf("")
        private set
    var lastTaskId by mutableStateOf<String?>(null)
        private set
    var pendingConfirmation by mutableStateOf<PendingConfirmation?>(null)
        private set
    var isConfirming by mutableStateOf(false)
        private set
    var isSubmittingFeedback by mutableStateOf(false)
        private set
    var systemMessages by mutableStateOf<List<SystemMessage>>(emptyList())
        private set
    var systemMessagesStatus by mutableStateOf("")
        private set
    var isRefreshingSystemMessages by mutableStateOf(false)
        private set
    var isRefreshingOverview by mutableStateOf(false)
        private set

    var navigationReadOnly by mutableStateOf(false)
        private set

    var authCompletionSequence by mutableStateOf(0L)
        private set

    var reminders by mutableStateOf<List<ReminderItem>>(emptyList())
        private set
    var hiddenReminderKeys by mutableStateOf<Set<String>>(emptySet())
        private set
    var goals by mutableStateOf<List<GoalItem>>(emptyList())
        private set

    private var selectedGoalIndex by mutableStateOf(0)
        private set

    var unseenGoalBadgeCount by mutableStateOf(0)
        private set

    var unseenReminderBadgeCount by mutableStateOf(0)
        private set

    var overviewError by mutableStateOf("")
        private set

    var memoryOverview by mutableStateOf<MemoryOverview?>(null)
        private set
    var memoryReviews by mutableStateOf<List<MemoryReview>>(emptyList())
        private set
    var stableMemoryFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())
        private set
    /**
     * Sets held in state are replaced as a whole: assigning a new set is what notifies Compose.
     * Adding a key that is already present leaves the set unchanged.
     */
    var hiddenMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
        private set
    var busyMemoryDraftKeys by mutableStateOf<Set<String>>(emptySet())
        private set
    var busyStableMemoryFactIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var interestCards by mutableStateOf<List<InterestCard>>(emptyList())
        private set
    var interestBookmarks by mutableStateOf<List<InterestBookmark>>(emptyList())
        private set
    var interestCardsStatus by mutableStateOf("")
        private set
    var interestBookmarksStatus by mutableStateOf("")
        private set
    var interestCardsRecordId by mutableStateOf<String?>(null)
        private set
    var interestCardRetentionDays by mutableStateOf<Int?>(null)
        private set
    var interestSubscriptionSummary by mutableStateOf<InterestSubscriptionSummary?>(null)
        private set
    var isLoadingInterestCards by mutableStateOf(false)
        private set
    var isLoadingInterestBookmarks by mutableStateOf(false)
        private set
    var busyInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var expandingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var savingInterestCardIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var memorySourceName by mutableStateOf("")
        private set
    var memoryImportText by mutableStateOf("")
        private set
    var memoryImportStatus by mutableStateOf("")
        private set
    var isImportingMemory by mutableStateOf(false)
        private set
    var isApplyingMemory by mutableStateOf(false)
        private set

    /**
     * Starts at DEFAULT_BILLING_PRODUCT_ID, so a product is selected before any billing data has
     * loaded.
     */
    var selectedBillingProductId by mutableStateOf(DEFAULT_BILLING_PRODUCT_ID)
        private set

    var currentBillingOrder by mutableStateOf<BillingOrder?>(null)
        private set

    var billingStatus by mutableStateOf("")
        private set
    var isBillingBusy by mutableStateOf(false)
        private set

    /**
     * Plain mutable map that Compose does not watch. Each draft key holds one owner, so staging
     * the same key again replaces the earlier owner.
     */
    private val stagedMemoryDraftOwners = mutableMapOf<String, MemoryReviewRequestOwner>()

    /**
     * Holds a read-only Set, so any change must assign a new set. Being a plain field, such
     * changes are not observed by Compose.
     */
    internal var resolvedMemoryDraftKeys: Set<String> = emptySet()

    /**
     * Unlike the List fields held in mutableStateOf, this SnapshotStateList is changed in place,
     * and Compose sees each add, remove or set. The reference is a val, so the list itself is
     * never swapped for another.
     */
    private val chatSessions: SnapshotStateList<ChatSession> = mutableStateListOf()

    private var activeChatSessionId by mutableStateOf<String?>(null)
        private set

    var chatSessionStatus by mutableStateOf("")
        private set

    var chatScrollRequestNonce by mutableStateOf(0)
        private set

    /**
     * Works as an in-place observable list like chatSessions. It is private, so only this class
     * can add or remove messages.
     */
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    private var sharingAuthorizedCount by mutableStateOf(0)
        private set
}
