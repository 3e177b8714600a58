package com.obtenor.android

// Maps a list index to the content type of the item at that index.
class MemoryCategoryContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the returned type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
