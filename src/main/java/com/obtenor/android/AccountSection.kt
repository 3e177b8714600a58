package com.obtenor.android

/**
 * The pages of the account tab that other screens can ask it to open; the view model holds the
 * requested one in requestedAccountSection until the tab shows it.
 */
enum class AccountSection {
    AccountHub,
    AccountLogin,
    RegisterAccount,
    Membership,
    Engagement,
    Activity,
    CompanionName,
    Appearance,
    LanguageAndGreetings,
    Device,
    RuntimeService,
    SystemMessages,
    Feedback,
    Privacy,
    PrivacyPolicy,
    About,
}
