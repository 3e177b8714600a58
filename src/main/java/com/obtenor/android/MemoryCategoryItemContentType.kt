/*
 * Adapts a per-fact content-type function to index-based lookup by applying it to the fact at that
 * position in items.
 */
package com.obtenor.android

private class MemoryCategoryItemContentType(
    private val contentType: (MemoryFactUi) -> Any?,
    private val items: List<MemoryFactUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
