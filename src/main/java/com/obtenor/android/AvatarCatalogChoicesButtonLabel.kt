/*
 * Picks the confirm button's text for one product, in bilingual form via uiText.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AvatarCatalogChoicesButtonLabel(
    private val snapshot: AvatarShopSnapshot, private val item: AvatarProductUi, private val price: Int,
) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(
            when {
                // Ownership is checked first, so an owned item shows Use even when its price is
                // zero.
                snapshot.owned.contains(item.id) -> uiText("使用", "Use")
                price == 0 -> uiText("确认领取", "Claim")
                else -> uiText("确认兑换", "Redeem")
            }
        )
    }
}
