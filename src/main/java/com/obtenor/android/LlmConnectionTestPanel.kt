/*
 * Keeps the override switch and its three text fields as local Compose state and passes all four
 * to actions.onTestLlmConnection on each tap. The outcome comes back through uiState.llmTestStatus
 * and is shown under the button. Hiding the fields does not clear them, so their text is kept
 * while the override is off.
 */
package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * Developer tools: sends one probe through the service's reply path and shows whether a large
 * language model answered it. The override fields are used only while the override is on.
 */
@Composable
internal fun LlmConnectionTestPanel(uiState: AccountUiState, actions: AccountUiActions, tokens: AppThemeTokens) {
    val overrideEnabled = remember { mutableStateOf(false) }
    // Mode defaults to "llm" and is trimmed as typed, while the URL and model name are stored
    // exactly as entered.
    val mode = remember { mutableStateOf("llm") }
    val baseUrl = remember { mutableStateOf("") }
    val modelName = remember { mutableStateOf("") }
    AppCard(tokens) {
        SectionTitle(uiText("大模型联通测试", "LLM connection test"), uiState.health?.llmModel.orEmpty(), tokens)
        ProactivePreferenceSwitch(uiText("指定测试参数", "Override test settings"), overrideEnabled.value, true, tokens) { overrideEnabled.value = it }
        if (overrideEnabled.value) {
            SoftInputField(mode.value, { mode.value = it.trim() }, uiText("回复模式", "Response mode"), tokens)
            SoftInputField(baseUrl.value, { baseUrl.value = it }, uiText("模型服务地址", "Model base URL"), tokens)
            SoftInputField(modelName.value, { modelName.value = it }, uiText("模型名称", "Model name"), tokens)
        }
        // All three field values are sent even with the override off; only the flag tells the
        // action whether to apply them.
        CompactSecondaryButton(uiText("测试联通", "Test connection"), tokens, {
            actions.onTestLlmConnection(overrideEnabled.value, mode.value, baseUrl.value, modelName.value)
        })
        uiState.llmTestStatus?.let { Text(it, color = tokens.text, style = MaterialTheme.typography.bodySmall) }
    }
}
