package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Web login by QR code: what the last scan said, its error, and the button that opens the
 * scanner (it ignores taps while a scan is verified or approved).
 */
@Composable
fun QrLoginPanel(status: String, error: String?, busy: Boolean, onScan: () -> Unit, tokens: AppThemeTokens) {
    AccountCard(tokens) {
        SectionTitle(uiText("扫码登录网页版", "Sign in on the Web by QR"), status, tokens)
        error?.let { Text(it, color = tokens.error, style = MaterialTheme.typography.bodySmall) }
        ActionButton(uiText("扫一扫", "Scan"), true, tokens) { if (!busy) onScan() }
    }
}
