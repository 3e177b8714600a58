/*
 * Pairs a non-null ok flag with nullable status, account and device names.
 */
package com.obtenor.android

data class QrLoginApproveResult(
  val ok: Boolean,
  val status: String?,
  val accountName: String?,
  val deviceName: String?,
)
