/*
 * The factory functions build ContinuousCornerShape from one uniform radius or from per-corner
 * radii that default to zero. continuousCorner appends the smoothed curve for each corner.
 */
package com.obtenor.android

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun ContinuousRoundedCornerShape(size: Dp): Shape =
    ContinuousCornerShape(size, size, size, size)

internal fun ContinuousRoundedCornerShape(
    topStart: Dp = 0.dp,
    topEnd: Dp = 0.dp,
    bottomEnd: Dp = 0.dp,
    bottomStart: Dp = 0.dp,
): Shape = ContinuousCornerShape(topStart, topEnd, bottomEnd, bottomStart)

// Draws a smoothed corner from (x, y) as two cubic segments, moving along u and then turning towards v.
internal fun Path.continuousCorner(x: Float, y: Float, ux: Float, uy: Float, vx: Float, vy: Float, radius: Float) {
    // A zero radius adds no curve, so the adjacent straight lines meet at a sharp corner.
    if (radius == 0f) return
    fun px(u: Float, v: Float) = x + radius * (u * ux + v * vx)
    fun py(u: Float, v: Float) = y + radius * (u * uy + v * vy)
    // The join point lies 0.825 radius along u and 0.175 towards v; the end lies one radius along
    // each.
    cubicTo(px(0.30f, 0f), py(0.30f, 0f), px(0.65f, 0f), py(0.65f, 0f), px(0.825f, 0.175f), py(0.825f, 0.175f))
    cubicTo(px(1f, 0.35f), py(1f, 0.35f), px(1f, 0.70f), py(1f, 0.70f), px(1f, 1f), py(1f, 1f))
}
