/*
 * Turns a list index into a content type by applying the function to the item at that index.
 */
package com.obtenor.android

private class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
