/*
 * Draws a 48 dp icon button that acts as the anchor of a tooltip. It reports hover through the
 * shared interaction source, so the tooltip can react to the pointer. The icon uses the theme text
 * color when enabled and a faded muted color when disabled.
 */
package com.obtenor.android

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TooltipBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private class SharingToolbarIconTooltipContent(
    private val scope: TooltipBoxScope,
    private val interaction: MutableInteractionSource,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val resource: Int,
    private val label: String,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke() {
        // tooltipAnchor is an extension available only inside TooltipBoxScope, so the modifier is
        // built within that scope.
        val modifier = with(scope) {
            Modifier.size(48.dp).tooltipAnchor()
        }.hoverable(
            interactionSource = interaction,
        )
        IconButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        ) {
            Icon(
                painterResource(resource),
                label,
                Modifier.size(22.dp),
                tint = if (enabled) {
                    tokens.text
                } else {
                    // When disabled, the icon uses the muted color at 45% opacity.
                    tokens.muted.copy(alpha = 0.45f)
                },
            )
        }
    }
}
