/*
 * Builds the import-history header with a localized title, back callback, null argument and
 * down-arrow icon.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable

@Composable
internal fun MemoryImportHistoryHeader(onBack: () -> Unit, tokens: AppThemeTokens) {
    InterestCardsHeader(uiText("导入记录", "Import history"), onBack, null, AppIcon.CircleArrowDown, tokens)
}
