package com.obtenor.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

/**
 * Offers the newer [release] an automatic check found: "Update" opens its download page (or the
 * APK address); "Later" closes the prompt, and records the version as dismissed unless forced.
 */
@Composable
internal fun AppUpdatePromptDialog(model: AvatarViewModel, release: AndroidReleaseInfo, tokens: AppThemeTokens) {
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = model::dismissAppUpdatePrompt,
        title = { Text(uiText("发现新版本 V${release.versionName}", "New version V${release.versionName}")) },
        text = { Text(release.releaseNotes.joinToString("\n")) },
        confirmButton = {
            TextButton(onClick = {
                model.markAppUpdatePromptOpened()
                release.downloadPageUrl.ifBlank { release.apkUrl }.takeIf { it.isNotBlank() }?.let(uriHandler::openUri)
            }) { Text(uiText("更新", "Update"), color = tokens.inverse) }
        },
        dismissButton = { TextButton(onClick = model::dismissAppUpdatePrompt) { Text(uiText("稍后", "Later"), color = tokens.muted) } },
    )
}
