package com.obtenor.android

// Default per-item lambda of the bookmark list's items(): always yields null.
private object InterestBookmarksItemKey : (Any?) -> Any? {
    /**
     * The argument is never read, so every item, null included, gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
