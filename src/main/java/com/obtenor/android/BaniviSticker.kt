/*
 * Pairs a sticker key with two display names and an Int resource id.
 */
package com.obtenor.android

data class BaniviSticker(
  val key: String,
  val zhName: String,
  val enName: String,
  val resId: Int
)
