/*
 * Derives the membership pricing screen's colors from AppThemeTokens. In the tech theme the
 * background becomes the panel color at 42% alpha, panels and cards turn transparent and soft
 * fills drop to half alpha. Otherwise theme colors pass through unchanged. Accent, label and
 * call-to-action colors use the inverse color, with faded variants for soft fills and outlines.
 */
package com.obtenor.android

import androidx.compose.ui.graphics.Color

class MembershipPricingPalette(val tokens: AppThemeTokens) {
    val background = if (tokens.isTech) tokens.panel.copy(alpha = 0.42f) else tokens.background
    val panel = if (tokens.isTech) Color.Transparent else tokens.panel
    val card = if (tokens.isTech) Color.Transparent else tokens.surface
    val soft = tokens.soft.copy(alpha = if (tokens.isTech) 0.50f else 1f)
    val ink = tokens.text
    val muted = tokens.muted
    val line = tokens.line
    // Membership emphasis follows the theme's inverse color.
    val accent = tokens.inverse
    val accentBright = tokens.inverse
    val accentSoft = tokens.inverse.copy(alpha = 0.12f)
    val accentLine = tokens.inverse.copy(alpha = 0.35f)
    val accentText = tokens.inverseText
    val labelText = tokens.inverse
    /**
     * Identical to soft, including the tech theme's half alpha.
     */
    val dark = tokens.soft.copy(alpha = if (tokens.isTech) 0.50f else 1f)
    val darkText = tokens.text
    val ctaStart = tokens.inverse
    val ctaMiddle = tokens.inverse
    val ctaEnd = tokens.inverse
}
