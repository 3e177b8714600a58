/*
 * A key function that returns null for every fact.
 */
package com.obtenor.android

private object MemorySharingNullKey : Function1<StableMemoryFact, Nothing?> {
    override fun invoke(item: StableMemoryFact): Nothing? = null
}
