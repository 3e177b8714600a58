/*
 * Names three shadow presets, each pairing an elevation with ambient and spot shadow alphas for
 * the light and dark themes.
 */
package com.obtenor.android

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * In every preset the dark alphas are higher than the light ones, and spot is higher than ambient.
 * For Card, ambient goes from 0.13 to 0.28 and spot from 0.19 to 0.38.
 */
enum class AppShadowStyle(
    val elevation: Dp,
    val ambientAlpha: Float,
    val spotAlpha: Float,
    val darkAmbientAlpha: Float,
    val darkSpotAlpha: Float
) {
    Card(
        elevation = 10.dp,
        ambientAlpha = 0.13f,
        spotAlpha = 0.19f,
        darkAmbientAlpha = 0.28f,
        darkSpotAlpha = 0.38f
    ),

    Floating(
        elevation = 16.dp,
        ambientAlpha = 0.16f,
        spotAlpha = 0.24f,
        darkAmbientAlpha = 0.34f,
        darkSpotAlpha = 0.46f
    ),

    Compact(
        elevation = 6.dp,
        ambientAlpha = 0.10f,
        spotAlpha = 0.15f,
        darkAmbientAlpha = 0.22f,
        darkSpotAlpha = 0.32f
    )
}
