/*
 * Binds one fact to the projection callback and forwards only the new included flag from a toggle.
 */
package com.obtenor.android

internal class MemoryFactProjectedChange(
    private val onProjectedChange: (MemoryFactUi, Boolean) -> Unit,
    private val fact: MemoryFactUi,
) : (Boolean) -> Unit {
    override fun invoke(included: Boolean) {
        onProjectedChange(fact, included)
    }
}
