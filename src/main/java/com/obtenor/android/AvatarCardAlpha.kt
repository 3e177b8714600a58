/*
 * Fades a card opaque after a staggered delay when animation is on.
 */
package com.obtenor.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateCardAlpha(animate: Boolean, index: Int, alpha: Animatable<Float, AnimationVector1D>) {
    if (animate) {
        // Index 2 waits 220 ms; from index 5 on, 550 ms.
        delay(index.coerceAtMost(5) * 110L)
        alpha.animateTo(1f, tween(320))
    }
}
