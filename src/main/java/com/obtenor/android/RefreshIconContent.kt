package com.obtenor.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * The refresh icon inside an icon button; the button carries the action.
 */
@Composable
internal fun refreshIconContent(tokens: AppThemeTokens) {
    Icon(painterResource(R.drawable.ic_lucide_refresh_cw), uiText("刷新", "Refresh"), tint = tokens.muted)
}
