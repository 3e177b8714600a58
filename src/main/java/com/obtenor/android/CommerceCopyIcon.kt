/*
 * Draws the copy icon by calling the object as a function, showing a drawable with a two-language
 * accessibility label and the theme's inverse tint.
 */
package com.obtenor.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal class CommerceCopyIcon(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke() {
        Icon(
            painterResource(R.drawable.ic_lucide_copy),
            contentDescription = uiText("复制邀请码", "Copy invitation code"),
            tint = tokens.inverse,
        )
    }
}
