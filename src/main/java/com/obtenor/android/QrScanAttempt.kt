/*
 * Pairs a Long generation number with a QrScanOwner value.
 */
package com.obtenor.android

data class QrScanAttempt(
  val generation: Long,
  val owner: QrScanOwner,
)
