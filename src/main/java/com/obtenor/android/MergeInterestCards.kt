package com.obtenor.android

/**
 * Puts incoming cards into the shown list: a card with a known id replaces the shown one but
 * keeps its expanded and saved marks; just generated cards (pending) go first, restored ones
 * after the cards already shown.
 */
fun mergeInterestCards(
    current: List<InterestCardUi>,
    incoming: List<InterestCardUi>,
    pending: Boolean = true,
): List<InterestCardUi> {
    val incomingIds = incoming.map { it.id }.toSet()
    val kept = current.filter { it.id !in incomingIds }
    val merged = incoming.map { card ->
        current.firstOrNull { it.id == card.id }
            ?.let { shown -> card.copy(expanded = card.expanded || shown.expanded, saved = card.saved || shown.saved) }
            ?: card
    }
    return if (pending) merged + kept else kept + merged
}
