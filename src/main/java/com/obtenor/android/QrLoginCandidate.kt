package com.obtenor.android

/**
 * Holds just the session id and nonce read from a Web login QR code.
 */
internal data class QrLoginCandidate(
  val sessionId: String,
  val nonce: String,
)
