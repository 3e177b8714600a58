package com.obtenor.android

import org.json.JSONObject

/**
 * Reads a code request reply: value is where the code went, or "registration" when verifying will
 * create an account (empty when absent); the resend wait defaults to 60 seconds.
 */
internal fun parseVerificationCodeRequest(json: JSONObject): VerificationCodeRequest =
    VerificationCodeRequest(
        value = json.optStringOrNull("value") ?: json.optStringOrNull("destination") ?: "",
        resendAfterSeconds = json.optInt("resend_after_seconds", 0).takeIf { it > 0 } ?: 60,
    )
