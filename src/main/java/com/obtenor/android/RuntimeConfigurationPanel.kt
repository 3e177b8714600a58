package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Developer tools: the service address (saveRuntimeUrl accepts HTTPS only) and its health. The
 * draft belongs to the caller; Save hands it over as typed, Check reads /health again.
 */
@Composable
internal fun RuntimeConfigurationPanel(
    runtimeDraft: String,
    onRuntimeDraftChange: (String) -> Unit,
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens,
) {
    AppCard(tokens) {
        SectionTitle(uiText("服务地址", "Service URL"), uiState.runtimeBaseUrl, tokens)
        SoftInputField(runtimeDraft, onRuntimeDraftChange, uiText("新的服务地址", "New service URL"), tokens, placeholder = "https://")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CompactSecondaryButton(uiText("保存", "Save"), tokens, { actions.onSaveRuntimeUrl(runtimeDraft) })
            CompactSecondaryButton(uiText("检查连接", "Check connection"), tokens, actions.onTestRuntimeConnection, enabled = !uiState.isCheckingHealth)
        }
        Text(uiState.runtimeSaveStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        val health = uiState.health
        Text(
            when {
                uiState.isCheckingHealth -> uiText("正在检查...", "Checking...")
                uiState.healthError != null -> uiText("不可用：${uiState.healthError}", "Unavailable: ${uiState.healthError}")
                health == null -> uiText("尚未检查", "Not checked yet")
                else -> uiText("服务正常", "Service OK") + " · ${health.responseMode.orEmpty()} · ${health.llmMode.orEmpty()} · ${health.personaVersion.orEmpty()}"
            },
            color = tokens.text,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
