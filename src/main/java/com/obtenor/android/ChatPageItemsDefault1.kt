/*
 * Default content type function that returns null for every item.
 */
package com.obtenor.android

object ChatPageItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
