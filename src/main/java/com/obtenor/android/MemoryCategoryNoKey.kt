package com.obtenor.android

// Yields no value for any list item.
object MemoryCategoryNoKey : (Any?) -> Any? {
    /**
     * The argument is never read, so any item, including null, is accepted.
     */
    override fun invoke(item: Any?): Any? = null
}
