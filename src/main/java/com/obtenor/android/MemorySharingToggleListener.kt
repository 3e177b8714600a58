/*
 * A checkbox listener that adds the fact's id to the selected set when checked and removes it when
 * unchecked.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

private class MemorySharingToggleListener(
    private val fact: StableMemoryFact,
    private val selected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned instead of the old one being changed, so the MutableState sees the
        // new value; adding an id that is already there gives an equal set.
        selected.value = if (checked) {
            selected.value + fact.id
        } else {
            selected.value - fact.id
        }
    }
}
