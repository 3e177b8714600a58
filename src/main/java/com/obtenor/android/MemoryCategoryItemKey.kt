/*
 * Turns a per-fact key function into an index-based one by applying it to the fact at that
 * position in items.
 */
package com.obtenor.android

private class MemoryCategoryItemKey(
    private val key: (MemoryFactUi) -> Any,
    private val items: List<MemoryFactUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
