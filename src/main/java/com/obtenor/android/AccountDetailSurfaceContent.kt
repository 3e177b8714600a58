package com.obtenor.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The inside of AccountDetailTitleRow's round back button: the left arrow, centred.
 */
fun AccountDetailSurfaceContent(tokens: AppThemeTokens): @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        AppVectorIcon(AppIcon.ArrowLeft, tokens.text, Modifier.size(20.dp))
    }
}
