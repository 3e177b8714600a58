/*
 * Binds one card to an expand callback as a no-argument function.
 */
package com.obtenor.android

internal class ExpandCardAction(
    private val onExpand: (InterestCardUi) -> Unit,
    private val card: InterestCardUi
) : () -> Unit {
    override fun invoke() {
        onExpand(card)
    }
}
