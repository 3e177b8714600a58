/*
 * Drives the account tab from local navigation state and the AvatarViewModel. Each composition
 * copies the model's fields into an AccountUiState and wires its methods into AccountUiActions,
 * which the list, the section pages and the sign-in page all share. The order of drawing sets
 * precedence: an open QR scan comes first, then sign-in (or a policy page over it), then the
 * LazyColumn with either the main list or one section. Any points sheet is drawn after the list.
 * Opening a sheet first asks the model to refresh that sheet's data.
 */
package com.obtenor.android

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The account tab page: sign-in, profile and settings. The main list opens one AccountSection at a
 * time; a section another screen asks for (requestedAccountSection) opens here and is then cleared.
 * The points sheets (avatars, benefits, history, referral) open over the tab; the avatar photo
 * picker serves both the profile header and the avatar sheet. While a Web-login QR scan is open,
 * its page stands in for the list. Sign-in is the same
 * AccountSignInScreen as the standalone gate, full page; it closes once the account is signed in.
 * The Device section's buttons ask for the notification and location permissions or open the
 * system's notification and exact-alarm settings.
 */
@Composable
internal fun AccountTab(model: AvatarViewModel, tokens: AppThemeTokens) {
    // null means the main list. rememberSaveable keeps the open page across activity recreation.
    val section = rememberSaveable { mutableStateOf<AccountSection?>(null) }
    // Plain remember, so after recreation the settings page starts on Security again while the
    // open section is kept.
    val settingsSection = remember { mutableStateOf(AccountSettingsSection.Security) }
    val runtimeDraft = rememberSaveable { mutableStateOf("") }
    // Holds "avatars", "benefits", "history", "referral" or null. Any other value draws no sheet.
    val sheet = rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null URL shows that policy page in place of the sign-in page.
    val policyUrl = rememberSaveable { mutableStateOf<String?>(null) }
    // The picker is keyed by avatarOwnerKey of the runtime base URL and the account user id. The
    // picked result goes to saveCustomAvatar.
    val pickPhoto = rememberAvatarPhotoPicker(avatarOwnerKey(model.runtimeBaseUrl, model.accountUserId), tokens) { model.saveCustomAvatar(it) }
    val context = LocalContext.current
    // The grant result is ignored; the model re-reads the notification status whether the user
    // allowed or denied.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.refreshNotificationPermissionStatus() }
    // The grant result becomes requestFreshLocation, so a denial still refreshes the device
    // context, but without asking for a fresh location.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.refreshDeviceContext(requestFreshLocation = it) }
    // Keyed on the request: the value is copied into section and the request is cleared. The rerun
    // with null then does nothing, so each request opens its page once.
    LaunchedEffect(model.requestedAccountSection) {
        model.requestedAccountSection?.let { section.value = it; model.requestedAccountSection = null }
    }
    // Rebuilt on every recomposition with positional arguments, so the order must match
    // AccountUiState's constructor exactly. Null sync status gives a null last-sync time and 0
    // devices.
    val uiState = AccountUiState(
        model.runtimeBaseUrl, model.runtimeSaveStatus, model.llmTestStatus, model.accountUserId,
        model.accountMemoryScope, model.accountSessionId, model.accountSaveStatus, model.backgroundSyncEnabled,
        model.companionDisplayName, model.accountMode, model.guestState(), model.customAvatarPath, model.health,
        model.healthError, model.accountSyncStatus?.lastSyncAt, model.accountSyncStatus?.deviceCount ?: 0,
        model.isCheckingHealth, model.isRefreshingOverview, model.isRequestingRegistrationCode,
        model.verificationCountdownSeconds("auth_sms"), model.isRequestingPasswordReset,
        model.verificationCountdownSeconds("auth_password_reset"), model.isRegisteringAccount, model.isLoggingInAccount,
        model.isCheckingAppUpdate, model.latestAndroidRelease, model.appUpdateStatus, model.selectedTheme,
        model.selectedUiLanguage, model.proactivePausedLocal, model.proactivePreferences,
        model.proactivePreferencesStatus, model.isSavingProactivePreferences, model.relationshipMemoryBadge.enabled,
        model.relationshipMemoryBadge.unreadCount, model.isSavingRelationshipMemorySettings,
        model.relationshipMemoryStatus, model.notificationStatus, model.exactReminderReady, model.voiceStatus,
        model.deviceContext, model.companionStateNotice, model.companionStateError, model.overviewError,
        model.legalRequiredAccepted, model.legalImprovementAccepted, model.engagementSummary, model.engagementLedger,
        model.engagementStatus, model.isLoadingEngagement,
    )
    // Also positional, so the order must match AccountUiActions. Lambdas stand where a call needs
    // default arguments, extra steps or a sheet to open.
    val actions = AccountUiActions(
        model::saveRuntimeUrl, model::refreshHealth, model::loginAccount, model::saveGuestDisplayName,
        model::saveCompanionDisplayName, model::registerInviteAccount, model::requestSmsAuthenticationCode,
        model::confirmSmsAuthenticationCode, model::requestPasswordResetCode, model::confirmPasswordReset,
        model::refreshOverview, model::toggleBackgroundSync, { model.checkAppUpdate() }, model::logoutAccount,
        model::selectTheme,
        // A new language recreates the app's tree (ObteNorApp); the open page is asked for again so it stays.
        { model.requestedAccountSection = section.value; model.selectUiLanguage(it) }, model::toggleProactivePaused, model::saveProactivePreferences,
        model::saveRelationshipMemoryDiscovery, { model.refreshDeviceContext() },
        { locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
        {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Older
            // versions go to the notification settings instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            else openReminderNotificationSettings(context)
        },
        { openReminderNotificationSettings(context) }, { openExactReminderSettings(context) },
        model::testLlmConnection, model::clearRunLog, model::refreshEngagement,
        { model.refreshBenefitCommerce(); sheet.value = "benefits" }, { model.refreshAvatarCommerce(); sheet.value = "avatars" },
        model::reopenFirstMeeting, { model.refreshCommerceHistory(); sheet.value = "history" },
        { model.refreshCommerceReferral(); sheet.value = "referral" },
        { model.loginAccount(it.userId, it.sessionId, it.termsAccepted) }, { model.selectedTab = AppTab.Chat },
    )
    // An open QR scan wins over everything. The early return also skips the sign-in page, the list
    // and any sheet.
    if (model.qrScanUi.phase != QrScanPhase.Closed) {
        qrScanContent(model, tokens)
        return
    }
    val open = section.value
    // Sign-in is a full page: once it returns, neither the list nor the sheets are drawn.
    if (open == AccountSection.AccountLogin) {
        // Going back from the policy page clears policyUrl, which shows the sign-in page again.
        policyUrl.value?.let { url ->
            InAppPolicyPageWithBack(url, tokens) { policyUrl.value = null }
            return
        }
        // When the mode leaves Guest, section is set to null, so a successful sign-in lands on the
        // main list.
        LaunchedEffect(model.accountMode) { if (model.accountMode != AccountMode.Guest) section.value = null }
        // Back both closes sign-in and cancels the model's pending conversation navigation, the
        // same as the page's own close callback.
        BackHandler { section.value = null; model.cancelConversationNavigation() }
        // privacy = true opens the PrivacyPolicy document, otherwise About, both through
        // documentUrl into policyUrl.
        AccountSignInScreen(
            AccountSignInState(
                model.isRequestingRegistrationCode, model.isLoggingInAccount, model.isRequestingPasswordReset,
                uiState.smsCodeCountdownSeconds, uiState.passwordResetCodeCountdownSeconds, model.smsAuthCodeSentTo,
                model.accountSaveStatus,
            ),
            tokens, actions.onRequestSmsAuthCode, actions.onConfirmSmsAuthCode, actions.onPasswordLogin,
            actions.onRequestPasswordResetCode, actions.onConfirmPasswordReset,
            { privacy -> policyUrl.value = documentUrl(if (privacy) AccountSection.PrivacyPolicy else AccountSection.About) },
            { section.value = null; model.cancelConversationNavigation() },
        )
        // Skips the list, the back handler below and the sheets while signing in.
        return
    }
    val titleStyle = MaterialTheme.typography.titleLarge
    // With nothing open the main list is shown. Its companion-name entry refreshes the naming
    // preferences before opening that page, and its other entries set section directly.
    val content: LazyListScope.() -> Unit = if (open == null) {
            AccountListContentLambda(
                tokens, model.health != null, pickPhoto, uiState, model,
                { model.refreshNamingPreferences(); section.value = AccountSection.CompanionName },
                { section.value = it as AccountSection }, actions, model.isGuestMode,
            )
        } else {
            {
                // The section page gets a close callback, a callback to jump to another section,
                // and this LazyListScope to add its items to.
                accountSectionListContent(
                    open, uiState, { section.value = null }, tokens, titleStyle, model, settingsSection, runtimeDraft, actions,
                    { section.value = it }, this,
                )
            }
        }
    // Enabled only while a section is open, so back on the main list falls through to outer
    // handlers.
    BackHandler(open != null) { section.value = null }
    // The list fills the tab and takes the whole content lambda chosen above.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
    // Closing the avatars or benefits sheet reloads engagement. The other sheets just close.
    val closeSheet = { if (sheet.value == "avatars" || sheet.value == "benefits") model.refreshEngagement(); sheet.value = null }
    // Sheets are composed after the LazyColumn, so they appear above it.
    when (sheet.value) {
        "avatars" -> AvatarShopSheet(model.avatarCommerce, tokens, closeSheet, pickPhoto)
        "benefits" -> BenefitCommerceSheet(model.benefitCommerce, tokens, closeSheet)
        "history" -> CommerceHistorySheet(model.commerceHistory, tokens, closeSheet)
        "referral" -> CommerceReferralSheet(model.commerceReferral, tokens, closeSheet)
    }
}
