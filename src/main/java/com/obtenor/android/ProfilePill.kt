package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * A small rounded label, the soft status pill of the profile and commerce sheets.
 */
@Composable
internal fun ProfilePill(label: String, tokens: AppThemeTokens) {
    SoftStatusPill(label, tokens)
}
