/*
 * A click handler that replaces the pending list with only this fact's id, dropping any ids
 * pending before.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

private class MemorySharingRequestAction(
    private val fact: StableMemoryFact,
    private val pending: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        pending.value = listOf(fact.id)
    }
}
