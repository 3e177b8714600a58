/*
 * Draws one pill-shaped label in muted 13sp semibold text on the soft colour, so callers pass only
 * the text and the theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The small label above each [FirstMeetingScreen] page, on the soft colour.
 */
@Composable
fun FirstMeetingPill(text: String, tokens: AppThemeTokens) {
    // Background comes before padding, so the soft colour fills the 14dp by 6dp padding around the
    // text; swapping the two would shrink the pill to the text alone.
    Text(
        text,
        modifier = Modifier.background(tokens.soft, CircleShape).padding(horizontal = 14.dp, vertical = 6.dp),
        color = tokens.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
