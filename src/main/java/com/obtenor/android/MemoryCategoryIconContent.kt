/*
 * Draws the 20 dp arrow-left drawable centred in a Box and tinted with the theme text colour. It
 * has no click handling of its own.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The back arrow inside the category header's round button.
 */
@Composable
fun MemoryCategoryIconContent(tokens: AppThemeTokens) {
    Box(contentAlignment = Alignment.Center) {
        // The content description gives screen readers the Back label.
        Icon(
            painter = painterResource(R.drawable.ic_lucide_arrow_left),
            contentDescription = uiText("返回", "Back"),
            modifier = Modifier.size(20.dp),
            tint = tokens.text,
        )
    }
}
