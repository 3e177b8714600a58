/*
 * One history row, where productId means an asset id when avatar is true and a sku otherwise.
 */
package com.obtenor.android

internal data class CommerceHistoryEntry(
  val id: String,
  val avatar: Boolean,
  val productId: String?,
  val points: Int,
  val status: String,
  val createdAt: String,
  val refundId: String?,
  val lot: CommerceHistoryLot? = null,
)
