/*
 * Checks that a PIN is exactly six ASCII digits, stretches it into a 256-bit key with
 * PBKDF2-HMAC-SHA256 and a caller-supplied salt, and turns a failure count into a retry wait in
 * milliseconds.
 */
package com.obtenor.android

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object GuardianPin {
    fun valid(pin: String): Boolean = pin.length == 6 && pin.all { it in '0'..'9' }

    fun derive(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, 210000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The PIN copies are wiped even when key derivation throws.
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    fun retryDelayMillis(failures: Int): Long {
        if (failures < 5) return 0
        val exponent = (failures - 5).coerceIn(0, 5)
        // Five failures wait 30 s and six wait 60 s; ten or more would give 960 s, so the 900 s
        // cap below applies.
        val delay = 30_000L * (1L shl exponent)
        return delay.coerceAtMost(15 * 60_000L)
    }
}
