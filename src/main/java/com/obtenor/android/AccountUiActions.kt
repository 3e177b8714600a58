/*
 * Gathers every user action from the account and settings interface into one immutable value of
 * callbacks, so a single object can be passed down instead of dozens of separate parameters. No
 * parameter has a default, so whoever builds it must supply all the handlers at once.
 */
package com.obtenor.android

/**
 * Equality and hashCode come from each function value's own equals, so two instances built from
 * freshly created lambdas compare unequal. Several callbacks, notably the ten-argument
 * proactive-preferences one, take unlabeled same-typed Booleans and Strings, so callers and
 * handlers must agree on argument order.
 */
internal data class AccountUiActions(
    val onSaveRuntimeUrl: (String) -> Unit,
    val onTestRuntimeConnection: () -> Unit,
    val onPasswordLogin: (String, String, Boolean) -> Unit,
    val onSaveGuestDisplayName: (String) -> Unit,
    val onSaveCompanionDisplayName: (String) -> Unit,
    val onRegisterInviteAccount: (String, String, String, String, Boolean) -> Unit,
    val onRequestSmsAuthCode: (String, Boolean) -> Unit,
    val onConfirmSmsAuthCode: (String, String, Boolean) -> Unit,
    val onRequestPasswordResetCode: (String) -> Unit,
    val onConfirmPasswordReset: (String, String, String, String) -> Unit,
    val onSyncAccount: () -> Unit,
    val onToggleBackgroundSync: () -> Unit,
    val onCheckAppUpdate: () -> Unit,
    val onLogoutAccount: () -> Unit,
    val onSelectTheme: (AppUiTheme) -> Unit,
    val onSelectUiLanguage: (String) -> Unit,
    val onToggleProactivePaused: () -> Unit,
    val onSaveProactivePreferences: (Boolean, Boolean, Boolean, Boolean, Set<String>, String, Boolean, Boolean, String, String) -> Unit,
    val onSaveRelationshipMemoryDiscovery: (Boolean) -> Unit,
    val onRefreshDeviceContext: () -> Unit,
    val onRequestLocationPermission: () -> Unit,
    val onRequestNotificationPermission: () -> Unit,
    val onOpenNotificationSettings: () -> Unit,
    val onOpenExactReminderSettings: () -> Unit,
    val onTestLlmConnection: (Boolean, String, String, String) -> Unit,
    val onClearRunLog: () -> Unit,
    val onRefreshEngagement: () -> Unit,
    val onOpenBenefitShop: () -> Unit,
    val onOpenAvatarShop: () -> Unit,
    val onOpenFirstMeeting: () -> Unit,
    val onOpenCommerceHistory: () -> Unit,
    val onOpenReferral: () -> Unit,
    val onLogin: (AccountCredentialsInput) -> Unit,
    val onUseGuest: () -> Unit,
)
