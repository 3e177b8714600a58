/*
 * Holds a login session's id, nonce, expiry Instant and scenario, plus a nullable device name and
 * verification code.
 */
package com.obtenor.android

import java.time.Instant

data class QrLoginPayload(
  val sessionId: String,
  val nonce: String,
  val expiresAt: Instant,
  val requestDeviceName: String?,
  val verificationCode: String?,
  val scenario: String,
)
