/*
 * Holds a billing plan's status, optional timestamps and named integer limits.
 */
package com.obtenor.android

data class BillingEntitlement(
  val plan: String,
  val status: String,
  val startsAt: String?,
  val expiresAt: String?,
  val lastVerifiedAt: String?,
  val limits: Map<String, Int> = emptyMap(),
)
