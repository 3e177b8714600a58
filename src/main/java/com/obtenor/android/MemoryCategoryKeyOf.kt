package com.obtenor.android

// Maps a list index to the key of the item at that index.
class MemoryCategoryKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; key must accept null items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
