package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One benefit in the list: title, price and what is left this period. Tapping it only selects it;
 * whether it can be redeemed is decided in the confirmation dialog.
 */
@Composable
internal fun BenefitProductRow(product: BenefitProduct, tokens: AppThemeTokens, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(18.dp),
        color = tokens.soft,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(uiText(product.titleZh, product.titleEn), color = tokens.text, style = MaterialTheme.typography.titleSmall)
            Text(
                uiText(
                    "${product.pricePoints} 积分 · 本期剩余 ${product.remainingPurchases}/${product.periodLimit}",
                    "${product.pricePoints} points · ${product.remainingPurchases}/${product.periodLimit} left this period",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
