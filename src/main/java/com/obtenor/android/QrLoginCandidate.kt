package com.obtenor.android

/**
 * Visible only inside this file; holds just the session id and nonce.
 */
private data class QrLoginCandidate(
  val sessionId: String,
  val nonce: String,
)
