/*
 * Content-type function that returns null for every item.
 */
package com.obtenor.android

private object NullItemType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
