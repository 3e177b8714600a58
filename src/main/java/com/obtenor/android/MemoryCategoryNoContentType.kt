/*
 * Ignores its argument and always returns null, so every item gets the same content type.
 */
package com.obtenor.android

private object MemoryCategoryNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
