/*
 * Reads billing state straight from the view model and renders it: overview, selected product,
 * busy flag, status text and entitlement. Every button only forwards to a view-model method. The
 * plan line and status text always show, while products, Purchase, Restore and Refresh appear only
 * when signed in. Tapping a product is handled by BillingProductClickLambda. It receives the
 * selection state, the overview's purchaseAllowed flag and the busy flag, so this panel applies no
 * purchase rule itself.
 */
package com.obtenor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The membership section: the plan the server confirms, the products it offers, purchase and
 * restore, and the billing status line. Purchase goes through the view model, whose own checks
 * decide whether it can start; nothing here grants a plan.
 */
@Composable
internal fun MembershipPanel(model: AvatarViewModel, isLoggedIn: Boolean, tokens: AppThemeTokens) {
    val palette = MembershipPricingPalette(tokens)
    val overview = model.billingOverview
    AppCard(tokens) {
        // The subtitle shows the entitlement's plan and status once one is loaded, and a
        // not-loaded note otherwise.
        SectionTitle(
            uiText("会员", "Membership"),
            model.profileEntitlement?.let { entitlement ->
                uiText("当前方案 ${entitlement.plan} · ${entitlement.status}", "Plan ${entitlement.plan} · ${entitlement.status}")
            } ?: uiText("会员状态待读取", "Membership not loaded"),
            tokens,
        )
        Text(model.billingStatus, color = palette.muted, style = MaterialTheme.typography.bodyMedium)
        if (isLoggedIn) {
            // A missing overview or product list shows no product rows; the buttons below still
            // appear.
            overview?.products?.forEach { product ->
                val selected = product.productId == model.selectedBillingProductId
                Surface(
                    onClick = BillingProductClickLambda(selected, model, overview.purchaseAllowed, model.isBillingBusy, product),
                    modifier = Modifier.fillMaxWidth(),
                    shape = ContinuousRoundedCornerShape(18.dp),
                    color = if (selected) palette.accentSoft else palette.card,
                    border = BorderStroke(1.dp, if (selected) palette.accentLine else palette.line),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(uiText(product.title, product.titleEn), color = palette.ink, style = MaterialTheme.typography.titleSmall)
                        Text("${product.priceDisplay} · ${product.description}", color = palette.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Purchase does nothing while no product is selected. No enabled flag is passed
                // here, unlike Restore and Refresh.
                ActionButton(uiText("购买", "Purchase"), highlighted = true, tokens = tokens) {
                    model.selectedBillingProductId?.let(model::startBillingPurchase)
                }
                CompactSecondaryButton(uiText("恢复购买", "Restore"), tokens, model::restoreBillingPurchases, enabled = !model.isBillingBusy)
                // Refresh passes showStatus = true. Restore and Refresh are both disabled while
                // billing is busy.
                CompactSecondaryButton(uiText("刷新", "Refresh"), tokens, { model.refreshBilling(showStatus = true) }, enabled = !model.isBillingBusy)
            }
        }
    }
}
