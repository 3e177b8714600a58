/*
 * Binds one card to a delete callback as a no-argument function.
 */
package com.obtenor.android

internal class DeleteCardAction(
    private val onDelete: (InterestCardUi) -> Unit,
    private val card: InterestCardUi
) : () -> Unit {
    override fun invoke() {
        onDelete(card)
    }
}
