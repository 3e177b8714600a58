/*
 * Renders one centered catalog card with a preview image, a title, an optional price label and an
 * optional reason line. Compact mode draws a 64dp image; otherwise the image fills the width as a
 * square. Data comes from the controller's preview map and the shop snapshot.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun AvatarCatalogEntry(controller: AvatarCommerceController, ui: AvatarProductUi, compact: Boolean, tokens: AppThemeTokens, snapshot: AvatarShopSnapshot, reason: String?) {
    Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AvatarCatalogImage(controller.previews[ui.id], ui.title, if (compact) Modifier.size(64.dp) else Modifier.fillMaxWidth().aspectRatio(1f))
        Text(ui.title, color = tokens.text, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // The price label shows only for items costing zero or less, when redemption is
            // possible, or for owned or active items.
            val priceText = snapshot.offerLabel(ui); val showPriceLabel = snapshot.cost(ui) <= 0 || snapshot.canRedeem || ui.id in snapshot.owned || ui.id == snapshot.activeId; if (showPriceLabel) Text(priceText, color = tokens.muted, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
            // The reason is hidden if it matches the price text, or if it is the
            // redemption-unavailable notice while the price label is hidden.
            if (reason != null && reason != priceText && (showPriceLabel || reason != uiText("暂未开放积分兑换", "Points redemption unavailable"))) Text(reason, color = tokens.muted, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        // Shown while the product has a preview source but the controller holds no loaded preview
        // for its id.
        if (ui.preview != null && controller.previews[ui.id] == null) Text(uiText("预览待加载", "Preview pending"), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
    }
}
