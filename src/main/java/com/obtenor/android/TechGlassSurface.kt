package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * The frosted panel of the tech themes: a translucent panel colour inside a thin border, clipped
 * to shape. With elevated, a floating shadow is drawn under it first.
 */
fun Modifier.techGlassSurface(tokens: AppThemeTokens, shape: Shape, elevated: Boolean): Modifier =
    (if (elevated) appShadow(AppShadowStyle.Floating, tokens, shape) else this)
        .clip(shape)
        .background(tokens.panel.copy(alpha = 0.78f))
        .border(1.dp, tokens.border.copy(alpha = 0.7f), shape)
