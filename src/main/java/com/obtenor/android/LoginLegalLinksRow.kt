package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

/**
 * Links to the two documents a sign-in accepts, the terms of service and the privacy policy, each
 * opened at its documentUrl.
 */
@Composable
fun LoginLegalLinksRow(tokens: AppThemeTokens) {
    val uriHandler = LocalUriHandler.current
    CompactRow {
        TextButton({ uriHandler.openUri(documentUrl(AccountSection.About)!!) }) { Text(uiText("《用户协议》", "Terms of Service"), color = tokens.muted) }
        TextButton({ uriHandler.openUri(documentUrl(AccountSection.PrivacyPolicy)!!) }) { Text(uiText("《隐私政策》", "Privacy Policy"), color = tokens.muted) }
    }
}
