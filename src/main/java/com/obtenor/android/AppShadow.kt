package com.obtenor.android

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape

/**
 * Draws the theme's shadow for the given style around shape: its elevation, and the style's
 * shadow colour at the light or dark alphas, chosen by tokens.isDark. The content is not clipped.
 */
fun Modifier.appShadow(style: AppShadowStyle, tokens: AppThemeTokens, shape: Shape): Modifier {
    val color = when (style) {
        AppShadowStyle.Card -> tokens.cardShadow
        AppShadowStyle.Floating -> tokens.floatingShadow
        AppShadowStyle.Compact -> tokens.compactShadow
    }
    return shadow(
        elevation = style.elevation,
        shape = shape,
        clip = false,
        ambientColor = color.copy(alpha = if (tokens.isDark) style.darkAmbientAlpha else style.ambientAlpha),
        spotColor = color.copy(alpha = if (tokens.isDark) style.darkSpotAlpha else style.spotAlpha),
    )
}
