package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The history sheet's search box; the sheet's caller filters sessions by [query].
 */
@Composable
internal fun ChatHistorySearchField(query: String, onQueryChange: (String) -> Unit, tokens: AppThemeTokens) {
    SoftInputField(query, onQueryChange, uiText("搜索对话", "Search chats"), tokens)
}
