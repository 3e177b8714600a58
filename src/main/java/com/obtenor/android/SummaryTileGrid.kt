/*
 * Lays out three summary tiles in a responsive grid. It measures the available width and picks one
 * to three columns from a minimum tile width that grows with the font scale. It then hands each
 * tile index, with a weighted full-height modifier, to the caller's content lambda.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
internal fun SummaryTileGrid(content: @Composable (index: Int, modifier: Modifier) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val tileMinWidth = 100.dp
        // Tiles grow with the font scale, never shrink below the base width.
        val tileWidth = tileMinWidth * LocalDensity.current.fontScale.coerceAtLeast(1f)
        val gap = 12.dp
        // Adding one gap to both sides counts n tiles plus n-1 gaps. For example, 360dp wide at
        // font scale 1 gives (372/112)=3.3, so 3 columns; at scale 1.5 it gives 372/162=2.3, so 2
        // columns.
        val columns = ((maxWidth + gap) / (tileWidth + gap)).toInt().coerceIn(1, 3)
        Column(
            verticalArrangement = Arrangement.spacedBy(gap)
        ) {
            (0 until 3).chunked(columns).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    // IntrinsicSize.Min on the row, with fillMaxHeight on each tile, makes every
                    // tile in a row as tall as the tallest.
                    rowItems.forEach { index ->
                        content(index, Modifier.weight(1f).fillMaxHeight())
                    }
                    // Pad incomplete rows so tiles keep the same width.
                    repeat(columns - rowItems.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
