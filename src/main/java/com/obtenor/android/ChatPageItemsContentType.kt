/*
 * Adapts a per-item content type function to a lookup by index into the given list.
 */
package com.obtenor.android

class ChatPageItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
