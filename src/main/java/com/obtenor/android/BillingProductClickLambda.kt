/*
 * Captures three flags, a view model and a nullable BillingProduct, and passes them to
 * onBillingProductClick when invoked without arguments.
 */
package com.obtenor.android

/** Handles a click on a billing product with the captured flags and view model. */
internal class BillingProductClickLambda(
val selected: Boolean,
val model: AvatarViewModel,
val purchaseAllowed: Boolean,
val busy: Boolean,
val product: BillingProduct?
) : Function0<Unit> {
override fun invoke() {
// product is forwarded even when it is null.
onBillingProductClick(selected, model, purchaseAllowed, busy, product)
}
}
