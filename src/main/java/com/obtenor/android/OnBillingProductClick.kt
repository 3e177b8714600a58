package com.obtenor.android

/**
 * A click on a membership product: a product not yet selected becomes the selection; the selected
 * one starts a purchase when the server allows purchases and no billing call is running. The view
 * model's own checks decide whether a purchase can start at all.
 */
internal fun onBillingProductClick(
    selected: Boolean,
    model: AvatarViewModel,
    purchaseAllowed: Boolean,
    busy: Boolean,
    product: BillingProduct?,
) {
    if (product == null || busy) return
    if (selected && purchaseAllowed) {
        model.startBillingPurchase(product.productId)
    } else {
        model.selectBillingProduct(product.productId)
    }
}
