package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight

/**
 * Version and update check. A release newer than this build is offered with its notes and a
 * download link (a forced one says so); the policy row opens the in-app privacy policy.
 */
@Composable
internal fun AboutAppPanel(
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens,
    onOpenSection: (AccountSection) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    AppCard(tokens) {
        SectionTitle(uiText("当前版本", "Current version"), "V${BuildConfig.VERSION_NAME}", tokens)
        CompactSecondaryButton(
            if (uiState.isCheckingAppUpdate) uiText("检查中...", "Checking...") else uiText("检查更新", "Check for updates"),
            tokens,
            actions.onCheckAppUpdate,
            enabled = !uiState.isCheckingAppUpdate,
        )
        uiState.appUpdateStatus?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
        uiState.latestAndroidRelease?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let { release ->
            Text(
                if (release.forceUpdate) uiText("需要更新到 V${release.versionName}", "Update to V${release.versionName} required")
                else uiText("可更新到 V${release.versionName}", "V${release.versionName} is available"),
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
            )
            release.releaseNotes.forEach { Text("· $it", color = tokens.text, style = MaterialTheme.typography.bodySmall) }
            release.downloadPageUrl.ifBlank { release.apkUrl }.takeIf { it.isNotBlank() }?.let { url ->
                CompactSecondaryButton(uiText("下载更新", "Download update"), tokens, { uriHandler.openUri(url) })
            }
        }
    }
    AccountListGroup(tokens) {
        AccountListRow(AppIcon.ShieldCheck, uiText("隐私政策", "Privacy Policy"), uiText("个人信息如何被收集与使用", "How personal information is collected and used"), tokens) {
            onOpenSection(AccountSection.PrivacyPolicy)
        }
    }
}
