/*
 * Draws one tappable card that summarizes a memory category, with a title row, a subtitle and a
 * pill-shaped pair of pending and confirmed counts. It also provides a helper that picks one or
 * two grid columns from the available width and the font scale. The card reads the font scale from
 * LocalDensity, floors it at 1, and multiplies its fixed heights by it. Each count is drawn by the
 * private MemoryStatCell, which has its own click handler. Taps elsewhere on the card go to
 * onClick. Every test tag includes summary.key, so the parts of each card can be told apart.
 */
package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Divides the width by the font scale to get a virtual width, and allows two columns only when
 * that is at least 300dp. Example: 360dp at scale 1.0 gives 2 columns, but at scale 1.3 it becomes
 * about 277dp and gives 1 column.
 */
fun memoryCategoryColumns(width: Dp, fontScale: Float): Int {
    // The floor of 1 means a font scale below 1 never makes the width look larger than it really
    // is.
    val virtualWidth = width / fontScale.coerceAtLeast(1f)
    return if (virtualWidth < 300.dp) 1 else 2
}

/**
 * onPending and onConfirmed default to onClick, so a caller that passes only onClick gets the same
 * action from the whole card.
 */
@Composable
fun MemoryCategoryCard(
    summary: MemoryCategorySummary,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onPending: () -> Unit = onClick,
    onConfirmed: () -> Unit = onClick,
) {
    // Heights grow with the font scale so larger text still fits the card.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The same shape goes to appShadow and to the Surface, so the shadow outline follows the
    // rounded corners.
    val shape = ContinuousRoundedCornerShape(22.dp)
    // The total height is 174dp times the font scale, so at scale 1.5 the card is 261dp tall.
    Surface(
        modifier = modifier
            .height(174.dp * fontScale)
            .testTag("memory-category-${summary.key}")
            .appShadow(AppShadowStyle.Compact, tokens, shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = tokens.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The 4dp spacing applies between the title row, the subtitle, the spacer and the count
        // row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("memory-title-row-${summary.key}"),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the "health" key gets the shield icon; for every other key the title starts
                // at the left edge.
                if (summary.key == "health") {
                    Icon(
                        painter = painterResource(R.drawable.ic_lucide_shield_check),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = tokens.inverse,
                    )
                }
                // weight(1f) gives the title whatever width is left after the icon and the
                // chevron, which keeps the chevron at the right edge. A long title wraps to two
                // lines and is then cut with an ellipsis.
                Text(
                    text = summary.title,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("memory-title-${summary.key}"),
                    color = tokens.text,
                    style = MaterialTheme.typography.titleSmall,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    softWrap = true,
                    overflow = TextOverflow.Ellipsis,
                    letterSpacing = 0.sp,
                )
                Text(
                    text = "›",
                    modifier = Modifier.testTag("memory-chevron-${summary.key}"),
                    color = tokens.muted.copy(alpha = 0.55f),
                    fontSize = 22.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    letterSpacing = 0.sp,
                )
            }
            // The fixed height of 38dp times the scale holds two 16sp lines, so the subtitle takes
            // the same space whether its text is short or long.
            Text(
                text = summary.subtitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp * fontScale),
                color = tokens.muted.copy(alpha = 0.72f),
                style = MaterialTheme.typography.labelSmall,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                softWrap = true,
                overflow = TextOverflow.Ellipsis,
                letterSpacing = 0.sp,
            )
            // The weighted spacer takes up any leftover height, which pushes the count row to the
            // bottom of the card.
            Spacer(Modifier.weight(1f))
            // CircleShape clips the row into a pill with rounded ends. The 2dp gap lets the card
            // surface show between the two cells as a divider.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp * fontScale)
                    .testTag("memory-pair-${summary.key}")
                    .clip(CircleShape),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both cells use weight(1f), so each takes half the row; pending is on the left.
                MemoryStatCell(
                    label = uiText("待确认", "Pending"),
                    value = summary.pendingCount,
                    confirmed = false,
                    tokens = tokens,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("memory-pending-${summary.key}"),
                    onClick = onPending,
                )
                MemoryStatCell(
                    label = uiText("已确认", "Confirmed"),
                    value = summary.confirmedCount,
                    confirmed = true,
                    tokens = tokens,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("memory-confirmed-${summary.key}"),
                    onClick = onConfirmed,
                )
            }
        }
    }
}

/**
 * The confirmed flag sets the cell's look. A confirmed cell has a background blended 12% from the
 * surface color toward the inverse color, and inverse-colored text. A pending cell uses the soft
 * background and muted text.
 */
@Composable
private fun MemoryStatCell(
    label: String,
    value: Int,
    confirmed: Boolean,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(if (confirmed) lerp(tokens.surface, tokens.inverse, 0.12f) else tokens.soft)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // "tnum" requests tabular figures, so counts with the same number of digits take the same
        // width. The number is shown with toString, with no digit grouping.
        Text(
            text = value.toString(),
            color = if (confirmed) tokens.inverse else tokens.muted,
            style = MaterialTheme.typography.titleMedium.copy(
                fontFeatureSettings = "tnum",
            ),
            fontSize = 20.sp,
            lineHeight = 24.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.sp,
        )
        // On a confirmed cell the label uses 86% alpha, so it looks a little softer than the count
        // above it.
        Text(
            text = label,
            color = if (confirmed) tokens.inverse.copy(alpha = 0.86f) else tokens.muted,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            letterSpacing = 0.sp,
        )
    }
}
