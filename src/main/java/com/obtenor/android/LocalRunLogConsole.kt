/*
 * Shows the given lines in list order as plain monospaced text and wires Clear to
 * actions.onClearRunLog. The caller owns the list, so clearing only takes effect once it passes a
 * new one.
 */
package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * This device's activity lines, oldest first, in a monospaced card, with Clear.
 */
@Composable
internal fun LocalRunLogConsole(runLogs: List<String>, actions: AccountUiActions, tokens: AppThemeTokens) {
    AppCard(tokens) {
        SectionTitle(uiText("本机活动", "Activity"), uiText("只保存在这台设备上", "Kept on this device only"), tokens)
        // The empty note and the disabled Clear button both depend on this same empty check.
        if (runLogs.isEmpty()) {
            Text(uiText("暂无记录。", "Nothing recorded yet."), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        runLogs.forEach { line ->
            Text(line, color = tokens.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
        CompactSecondaryButton(uiText("清空", "Clear"), tokens, actions.onClearRunLog, enabled = runLogs.isNotEmpty())
    }
}
