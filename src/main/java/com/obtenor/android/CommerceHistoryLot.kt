/*
 * Holds the point counts and the expiry time of one lot attached to a history entry.
 */
package com.obtenor.android

internal data class CommerceHistoryLot(
  val kind: String,
  val issued: Int,
  val remaining: Int,
  val reserved: Int,
  val consumed: Int,
  val expired: Int,
  val expiresAt: String,
)
