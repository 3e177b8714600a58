/*
 * Holds one billing order's identifiers, status, display price and optional provider, error and
 * timestamp fields.
 */
package com.obtenor.android

data class BillingOrder(
  val orderId: String,
  val productId: String,
  val status: String,
  val priceDisplay: String,
  val providerState: String?,
  val errorCode: String?,
  val paidAt: String?,
  val refundedAt: String?,
  val updatedAt: String?,
)
