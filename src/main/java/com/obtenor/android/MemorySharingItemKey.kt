/*
 * Turns a key function for facts into an index-based one, and an index outside items throws.
 */
package com.obtenor.android

private class MemorySharingItemKey(
    private val key: Function1<StableMemoryFact, Any>,
    private val items: List<StableMemoryFact>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key.invoke(items[index])
    }
}
