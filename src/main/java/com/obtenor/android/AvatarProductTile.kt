/*
 * Renders one catalog tile as a clickable Surface whose fill, border and status label follow
 * active, owned and cost, with an optional buy button underneath; busy disables both the tile and
 * that button.
 */
package com.obtenor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One catalog tile: title and what using it costs. Tapping the tile calls onClick; secondaryAction,
 * when given, is an extra button below. primaryAction (continuing a pending choice) has no button
 * here: the sheet's own "save appearance" button already offers it.
 */
@Composable
internal fun AvatarProductTile(
    product: AvatarProductUi,
    cost: Int,
    active: Boolean,
    owned: Boolean,
    busy: Boolean,
    modifier: Modifier,
    primaryAction: () -> Unit,
    secondaryAction: (() -> Unit)?,
    onClick: () -> Unit,
    tokens: AppThemeTokens,
) {
    // Active tiles get the soft fill and a 2 dp inverse-coloured border; all others get the
    // surface fill and a 1 dp line border.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = !busy,
        shape = ContinuousRoundedCornerShape(20.dp),
        color = if (active) tokens.soft else tokens.surface,
        border = BorderStroke(if (active) 2.dp else 1.dp, if (active) tokens.inverse else tokens.line),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(product.title, color = tokens.text, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Text(
                when {
                    // The branches are checked in order, so an active tile reads In use even when
                    // it is owned, and the price shows only when the tile is neither active nor
                    // owned; for example cost 0 gives Free and cost 30 gives 30 points.
                    active -> uiText("正在使用", "In use")
                    owned -> uiText("已拥有", "Owned")
                    cost == 0 -> uiText("免费领取", "Free")
                    else -> uiText("$cost 积分", "$cost points")
                },
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // With no secondaryAction, no button is emitted; the button has its own onClick, so a
            // tap on it is separate from a tap on the tile.
            secondaryAction?.let {
                TextButton(onClick = it, enabled = !busy, shape = CircleShape) {
                    Text(uiText("购买", "Buy"), color = tokens.text)
                }
            }
        }
    }
}
