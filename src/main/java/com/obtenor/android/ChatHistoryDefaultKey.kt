/*
 * Returns null as the key for any item it receives.
 */
package com.obtenor.android

internal object ChatHistoryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
