/*
 * Returns a lambda that calls onExpand with the card only when invoked.
 */
package com.obtenor.android

internal fun interestCardExpandAction(onExpand: (InterestCardUi) -> Unit, card: InterestCardUi): () -> Unit = {
    onExpand(card)
}
