/*
 * Lays out product cards in a grid whose column count follows the available width, showing only
 * the first six unless expanded. Each row fades in, staggered by its index, when row animation is
 * requested and system animators are enabled. Tapping an enabled card writes it into
 * selectedState, and the active product gets a thicker inverse border and a soft fill. Whether a
 * card is enabled combines the snapshot's unavailability reason with the controller's fresh and
 * busy flags.
 */
package com.obtenor.android

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

internal class AvatarCatalogChoicesRows(
    private val products: List<AvatarProductUi>, private val expandedState: MutableState<Boolean>,
    private val controller: AvatarCommerceController, private val animateRows: Boolean, private val snapshot: AvatarShopSnapshot,
    private val tokens: AppThemeTokens, private val selectedState: MutableState<AvatarProductUi?>, private val compact: Boolean,
) {
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // At 360dp or wider three cards fit per row; a 320dp width gives two.
        val columns = if (scope.maxWidth >= 360.dp) 3 else 2
        // The collapsed view shows six items: two full rows of three, or three rows of two.
        val shownProducts = if (expandedState.value) products else products.take(6)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            shownProducts.chunked(columns).forEachIndexed { rowIndex, rowProducts ->
                key(controller.catalogOwnerKey, rowIndex) {
                    val animate = animateRows && ValueAnimator.areAnimatorsEnabled()
                    // Starting at 1 when not animating makes rows fully visible at once.
                    val enterProgress = remember { Animatable(if (animate) 0f else 1f) }
                    LaunchedEffect(Unit) {
                        // Row 2 waits 120ms before fading in, which gives a cascade.
                        if (animate) enterProgress.animateTo(1f, tween(delayMillis = rowIndex * 60))
                    }
                    // Rows that are still almost invisible are hidden from accessibility services.
                    val rowModifier = Modifier.graphicsLayer { alpha = enterProgress.value }
                        .then(if (enterProgress.value < 0.1f) Modifier.clearAndSetSemantics { } else Modifier)
                    Row(modifier = rowModifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        for (item in rowProducts) {
                            key(item.id) {
                                val disabledReason = snapshot.unavailable(item)
                                // A card is clickable only when it has no unavailability reason,
                                // the controller data is fresh and no operation is in progress.
                                val enabled = disabledReason == null && controller.fresh && !controller.busy
                                val productSelected = item.id == snapshot.activeId
                                Surface(
                                    onClick = { selectedState.value = item },
                                    modifier = Modifier.weight(1f),
                                    enabled = enabled,
                                    shape = ContinuousRoundedCornerShape(20.dp),
                                    color = if (productSelected) tokens.soft else tokens.surface,
                                    border = BorderStroke(
                                        if (productSelected) 2.dp else 1.dp,
                                        if (productSelected) tokens.inverse else tokens.line,
                                    ),
                                ) {
                                    AvatarCatalogEntry(controller, item, compact, tokens, snapshot, disabledReason)
                                }
                            }
                        }
                        // Pads a short last row with empty weighted spacers so its cards keep the
                        // same width as full rows; 5 items in 3 columns leave one spacer.
                        repeat(columns - rowProducts.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
