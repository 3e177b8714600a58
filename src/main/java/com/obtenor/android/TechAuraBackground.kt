package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * The tech themes' page background: a vertical gradient from background to backgroundEnd, with
 * the aura colours laid over it as a soft radial glow.
 */
internal fun techAuraBackground(modifier: Modifier, tokens: AppThemeTokens): Modifier =
    modifier
        .background(Brush.verticalGradient(listOf(tokens.background, tokens.backgroundEnd ?: tokens.background)))
        .then(if (tokens.aura.size >= 2) Modifier.background(Brush.radialGradient(tokens.aura)) else Modifier)
