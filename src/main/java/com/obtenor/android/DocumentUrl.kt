package com.obtenor.android

/**
 * The address of the legal document an account page or consent link opens in [InAppPolicyPage]:
 * the terms of service under About, the privacy policy, and the experience-improvement consent
 * under Privacy; null for pages without a document.
 */
fun documentUrl(section: AccountSection): String? = when (section) {
    AccountSection.About -> "https://mail.example/legal/terms"
    AccountSection.PrivacyPolicy -> "https://mail.example/legal/privacy"
    AccountSection.Privacy -> "https://mail.example/legal/experience-improvement"
    else -> null
}
