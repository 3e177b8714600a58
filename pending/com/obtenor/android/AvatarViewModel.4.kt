/*
 * Keeps the Android app's UI state in one AndroidViewModel, which lives through configuration
 * changes and gives access to the Application. Each value sits in a private Compose mutableStateOf
 * holder and is exposed through a delegated property, so a composable that reads the property is
 * recomposed when the value changes. The state covers naming onboarding, SMS registration and
 * login, app updates, avatars, account security, engagement, billing and WeChat Pay, QR login,
 * health checks, chat and reminder permissions. A few properties have a private setter or are
 * declared val, so only this class can change them, and four commerce controllers are held
 * alongside the state.
 */
package com.obtenor.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The holders stay private and only the delegated properties below are exposed, so the holder
     * objects never leave this class and the private setters and vals keep their meaning.
     */
    private val namingOnboardingVisibleState = mutableStateOf(false)
    /**
     * The step starts at 0 and nothing here bounds it, so anyone who writes it must keep it within
     * the onboarding's steps.
     */
    private val namingOnboardingStepState = mutableStateOf(0)
    private val isLoadingNamingPreferencesState = mutableStateOf(false)
    private val isSavingNamingPreferencesState = mutableStateOf(false)
    /**
     * Null means there is no naming error to show.
     */
    private val namingErrorState = mutableStateOf<String?>(null)
    private val showChatStarterGuideState = mutableStateOf(false)
    private val isRequestingRegistrationCodeState = mutableStateOf(false)
    private val smsAuthCodeSentToState = mutableStateOf<String?>(null)
    private val isRegisteringAccountState = mutableStateOf(false)
    private val isLoggingInAccountState = mutableStateOf(false)
    private val isRequestingPasswordResetState = mutableStateOf(false)
    private val isCheckingAppUpdateState = mutableStateOf(false)
    private val latestAndroidReleaseState = mutableStateOf<AndroidReleaseInfo?>(null)
    private val appUpdateStatusState = mutableStateOf<String?>(null)
    private val showAppUpdatePromptState = mutableStateOf(false)
    private val localAvatarPathState = mutableStateOf<String?>(null)
    private val officialAvatarPathState = mutableStateOf<String?>(null)
    private val accountSaveStatusState = mutableStateOf("")
    private val healthState = mutableStateOf<RuntimeHealth?>(null)
    private val lastHealthUrlState = mutableStateOf("")
    private val runtimeSaveStatusState = mutableStateOf("")
    private val llmTestStatusState = mutableStateOf<String?>(null)
    private val companionStateState = mutableStateOf<CompanionState?>(null)
    private val accountSyncStatusState = mutableStateOf<AccountSyncStatus?>(null)
    private val accountSecurityStatusState = mutableStateOf<AccountSecurityStatus?>(null)
    private val accountProfileState = mutableStateOf<AccountProfile?>(null)
    private val contactAuthorizationPhoneState = mutableStateOf<String?>(null)
    private val contactAuthorizationStatusState = mutableStateOf<String?>(null)
    /**
     * The policy starts as LockedOut with a status message, so until another policy is written the
     * runtime counts as locked, not open.
     */
    private val runtimeAccessPolicyState =
        mutableStateOf<RuntimeAccessPolicy>(RuntimeAccessPolicy.LockedOut("正在同步访问状态…"))
    private val accountSecurityMessageState = mutableStateOf<String?>(null)
    private val isAccountSecurityBusyState = mutableStateOf(false)
    /**
     * Null means no deadlines are held, which differs from an empty map; entries pair a String key
     * with a Long value.
     */
    private val verificationDeadlinesState = mutableStateOf<Map<String, Long>?>(null)
    private val verificationCountdownNowState = mutableStateOf(0L)
    private val engagementSummaryState = mutableStateOf<EngagementSummaryUi?>(null)
    private val engagementLedgerState = mutableStateOf<List<EngagementLedgerEntryUi>>(emptyList())
    private val engagementStatusState = mutableStateOf("")
    private val isLoadingEngagementState = mutableStateOf(false)
    private val billingOverviewState = mutableStateOf<BillingOverview?>(null)
    private val profileEntitlementState = mutableStateOf<BillingEntitlement?>(null)
    private val sharingAuthorizedCountState = mutableStateOf<Int?>(null)
    private val selectedBillingProductIdState = mutableStateOf<String?>(null)
    private val currentBillingOrderState = mutableStateOf<BillingOrder?>(null)
    private val billingStatusState = mutableStateOf("")
    private val isBillingBusyState = mutableStateOf(false)
    private val wechatPayLaunchRequestState = mutableStateOf<WechatPayParameters?>(null)
    /**
     * Busy flags such as this are plain booleans with no guard here, so the code that sets one to
     * true must reset it when its own work ends, or the flag stays set.
     */
    private val isRefreshingCompanionStateState = mutableStateOf(false)
    private val companionStateErrorState = mutableStateOf<String?>(null)
    private val companionStateNoticeState = mutableStateOf<String?>(null)
    /**
     * Unlike most holders this one starts with a default DeviceContext instance, so deviceContext
     * is never null until something writes to it.
     */
    private val deviceContextState = mutableStateOf(DeviceContext())
    private val qrLoginPayloadState = mutableStateOf<QrLoginPayload?>(null)
    private val qrLoginStatusState = mutableStateOf("")
    private val qrLoginErrorState = mutableStateOf<String?>(null)
    private val qrScanUiState = mutableStateOf<QrScanSnapshot?>(null)
    /**
     * A counter is used instead of a boolean because the default mutableStateOf policy treats a
     * write of an equal value as no change, so only a new number notifies readers of a repeated
     * request.
     */
    private val qrCameraPermissionRequestNonceState = mutableStateOf(0L)
    private val isResolvingQrLoginState = mutableStateOf(false)
    private val isApprovingQrLoginState = mutableStateOf(false)
    private val isCheckingHealthState = mutableStateOf(false)
    private val healthErrorState = mutableStateOf<String?>(null)
    private val pendingInputState = mutableStateOf("")
    private val chatInputFocusedState = mutableStateOf(false)
    private val chatStickerSheetOpenState = mutableStateOf(false)
    private val openRememberMessageIdState = mutableStateOf<String?>(null)
    private val isSendingState = mutableStateOf(false)
    private val runtimeStatusTextState = mutableStateOf<String?>(null)
    private val runtimeStreamPreviewState = mutableStateOf<String?>(null)
    private val chatErrorState = mutableStateOf<String?>(null)
    /**
     * Works the same way as the QR camera counter but holds an Int, so each new request needs a
     * value different from the current one.
     */
    private val locationPermissionRequestNonceState = mutableStateOf(0)
    private val voiceStatusState = mutableStateOf("")
    private val notificationStatusState = mutableStateOf("")
    private val reminderPermissionReadyState = mutableStateOf(false)
    private val exactReminderReadyState = mutableStateOf(false)
    private val reminderVerificationState = mutableStateOf<ReminderNotificationVerification?>(null)

    /**
     * Each read goes through the holder's value, so the property always returns the latest write,
     * and any write schedules recomposition of the composables that read it.
     */
    var namingOnboardingVisible by namingOnboardingVisibleState
    var namingOnboardingStep by namingOnboardingStepState
    var isLoadingNamingPreferences by isLoadingNamingPreferencesState
    var isSavingNamingPreferences by isSavingNamingPreferencesState
    var namingError by namingErrorState
    var showChatStarterGuide by showChatStarterGuideState
    var isRequestingRegistrationCode by isRequestingRegistrationCodeState
    /**
     * With a private setter, the UI can read where the code was sent but cannot change or clear
     * it.
     */
    var smsAuthCodeSentTo by smsAuthCodeSentToState
        private set
    var isRegisteringAccount by isRegisteringAccountState
    var isLoggingInAccount by isLoggingInAccountState
    var isRequestingPasswordReset by isRequestingPasswordResetState
    var isCheckingAppUpdate by isCheckingAppUpdateState
    var latestAndroidRelease by latestAndroidReleaseState
    var appUpdateStatus by appUpdateStatusState
    var showAppUpdatePrompt by showAppUpdatePromptState

    /**
     * Outside code sees only the combined customAvatarPath. For example, local "a.png" with
     * official "b.png" gives "a.png", local null gives "b.png", and guest mode gives null whatever
     * the two hold.
     */
    private var localAvatarPath by localAvatarPathState

    private var officialAvatarPath by officialAvatarPathState

    // Guests never see a custom avatar; a local avatar takes precedence over the official one.
    val customAvatarPath: String?
        get() = if (isGuestMode) null else localAvatarPath ?: officialAvatarPath

    /**
     * These vals have no initializer here, so Kotlin requires each one to be assigned during
     * construction, before anything can read it; internal keeps them inside this module.
     */
    internal val avatarCommerce: AvatarCommerceController
    internal val benefitCommerce: BenefitCommerceController
    internal val commerceHistory: CommerceHistoryController
    internal val commerceReferral: CommerceReferralController

    var accountSaveStatus by accountSaveStatusState
    var health by healthState
    var lastHealthUrl by lastHealthUrlState
    var runtimeSaveStatus by runtimeSaveStatusState
    var llmTestStatus by llmTestStatusState
    var companionState by companionStateState
    var accountSyncStatus by accountSyncStatusState
    var accountSecurityStatus by accountSecurityStatusState
    var accountProfile by accountProfileState
    var contactAuthorizationPhone by contactAuthorizationPhoneState
    var contactAuthorizationStatus by contactAuthorizationStatusState
    /**
     * The setter is public, so any caller in the app can move the policy away from its initial
     * LockedOut value.
     */
    var runtimeAccessPolicy by runtimeAccessPolicyState
    var accountSecurityMessage by accountSecurityMessageState
    var isAccountSecurityBusy by isAccountSecurityBusyState
    /**
     * These two are private and have no public reader, so only code inside this class reads or
     * writes them.
     */
    private var verificationDeadlines by verificationDeadlinesState
    private var verificationCountdownNow by verificationCountdownNowState

    internal var engagementSummary by engagementSummaryState
    internal var engagementLedger by engagementLedgerState
    var engagementStatus by engagementStatusState
    var isLoadingEngagement by isLoadingEngagementState
    var billingOverview by billingOverviewState
    var profileEntitlement by profileEntitlementState
    var sharingAuthorizedCount by sharingAuthorizedCountState
    var selectedBillingProductId by selectedBillingProductIdState
    var currentBillingOrder by currentBillingOrderState
    var billingStatus by billingStatusState
    var isBillingBusy by isBillingBusyState
    /**
     * The value is nullable, so no launch request exists until one is assigned.
     */
    var wechatPayLaunchRequest by wechatPayLaunchRequestState
    var isRefreshingCompanionState by isRefreshingCompanionStateState
    var companionStateError by companionStateErrorState
    var companionStateNotice by companionStateNoticeState
    var deviceContext by deviceContextState
    var qrLoginPayload by qrLoginPayloadState
    var qrLoginStatus by qrLoginStatusState
    var qrLoginError by qrLoginErrorState
    /**
     * It is internal for reading but has a private setter, so only this class replaces the scan
     * snapshot.
     */
    internal var qrScanUi by qrScanUiState
        private set
    /**
     * Only this class can write new values, so UI code can react to a request but cannot raise one
     * itself.
     */
    internal var qrCameraPermissionRequestNonce by qrCameraPermissionRequestNonceState
        private set
    var isResolvingQrLogin by isResolvingQrLoginState
    var isApprovingQrLogin by isApprovingQrLoginState
    var isCheckingHealth by isCheckingHealthState
    var healthError by healthErrorState
    /**
     * This holds the chat text being edited and starts empty, which keeps it in the ViewModel
     * through configuration changes.
     */
    var pendingInput by pendingInputState
    var chatInputFocused by chatInputFocusedState
    var chatStickerSheetOpen by chatStickerSheetOpenState
    var openRememberMessageId by openRememberMessageIdState
    var isSending by isSendingState
    var runtimeStatusText by runtimeStatusTextState
    var runtimeStreamPreview by runtimeStreamPreviewState
    var chatError by chatErrorState
    var locationPermissionRequestNonce by locationPermissionRequestNonceState
    var voiceStatus by voiceStatusState
    var notificationStatus by notificationStatusState
    var reminderPermissionReady by reminderPermissionReadyState
    var exactReminderReady by exactReminderReadyState
    /**
     * It is declared val over a mutable holder, so readers cannot assign it and only this class
     * changes it through reminderVerificationState.
     */
    val reminderVerification by reminderVerificationState
}
