/*
 * Binds one fact to the forget callback so it can serve as a no-argument click handler.
 */
package com.obtenor.android

internal class MemoryFactForgetRequest(
    private val onRequestForgetFact: (MemoryFactUi) -> Unit,
    private val fact: MemoryFactUi,
) : () -> Unit {
    override fun invoke() {
        onRequestForgetFact(fact)
    }
}
