/*
 * Adapts a content-type function for facts into the index-based form a lazy list expects, by
 * looking up items[index].
 */
package com.obtenor.android

private class MemorySharingItemContentType(
    private val contentType: Function1<StableMemoryFact, Any?>,
    private val items: List<StableMemoryFact>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
