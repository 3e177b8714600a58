/*
 * Builds a Compose outline whose four corners are smoothed continuous curves rather than circular
 * arcs, with a radius for each logical corner. The constructor rejects negative, infinite or NaN
 * radii. createOutline maps start and end corners to left and right according to layout direction
 * and converts each radius to a pixel extent. It then shrinks all extents by one shared factor so
 * they fit the size. Finally it traces the path clockwise from the top-left, joining straight
 * edges with continuousCorner.
 */
package com.obtenor.android

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal data class ContinuousCornerShape(
    val topStart: Dp,
    val topEnd: Dp,
    val bottomEnd: Dp,
    val bottomStart: Dp,
) : Shape {
    init {
        listOf(topStart, topEnd, bottomEnd, bottomStart).forEach { radius ->
            require(!radius.value.isInfinite() && !radius.value.isNaN() && radius.value >= 0.dp.value)
        }
    }

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // A zero or negative size gives an empty rectangle before any radius is converted.
        if (size.width <= 0f || size.height <= 0f) return Outline.Rectangle(Rect(0f, 0f, 0f, 0f))
        val ltr = layoutDirection == LayoutDirection.Ltr
        val start = extent(density, if (ltr) topStart else topEnd)
        val end = extent(density, if (ltr) topEnd else topStart)
        val endBottom = extent(density, if (ltr) bottomEnd else bottomStart)
        val startBottom = extent(density, if (ltr) bottomStart else bottomEnd)
        // Shrink all corners by the same factor so that neighbouring corners never overlap.
        var scale = 1f
        // Example: a width of 100px with top extents of 70 and 70 gives a scale of 100/140 ≈
        // 0.714, so each becomes 50 and the two corners just meet.
        scale = constrain(scale, size.width, start + end)
        scale = constrain(scale, size.width, startBottom + endBottom)
        scale = constrain(scale, size.height, start + startBottom)
        scale = constrain(scale, size.height, end + endBottom)

        val effectiveStart = start * scale
        val effectiveEnd = end * scale
        val effectiveEndBottom = endBottom * scale
        val effectiveStartBottom = startBottom * scale
        val right = size.width
        val bottom = size.height
        return Outline.Generic(
            Path().apply {
                moveTo(effectiveStart, 0f)
                lineTo(right - effectiveEnd, 0f)
                // Here the curve heads right along the top edge and then turns down; each
                // following corner rotates these directions a quarter turn.
                continuousCorner(right - effectiveEnd, 0f, 1f, 0f, 0f, 1f, effectiveEnd)
                lineTo(right, bottom - effectiveEndBottom)
                continuousCorner(right, bottom - effectiveEndBottom, 0f, 1f, -1f, 0f, effectiveEndBottom)
                lineTo(effectiveStartBottom, bottom)
                continuousCorner(effectiveStartBottom, bottom, -1f, 0f, 0f, -1f, effectiveStartBottom)
                lineTo(0f, effectiveStart)
                continuousCorner(0f, effectiveStart, 0f, -1f, 1f, 0f, effectiveStart)
                close()
            },
        )
    }

    /**
     * A corner's curve reaches 1.4 times its radius along each edge, so a 10px radius uses 14px.
     */
    private fun extent(density: Density, radius: Dp): Float =
        with(density) { radius.toPx() } * 1.4f

    /**
     * A zero extent sets no limit, which also avoids dividing by zero.
     */
    private fun constrain(current: Float, length: Float, extent: Float): Float =
        if (extent > 0f) minOf(current, length / extent) else current
}
