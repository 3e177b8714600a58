package com.obtenor.android

/**
 * The status line for a verification code the runtime refused as too frequent.
 */
internal fun verificationThrottleMessage(error: Throwable): String {
    val seconds = verificationThrottleSeconds(error)
    return uiText("验证码发送过于频繁，请 $seconds 秒后再试。", "Too many code requests. Try again in $seconds s.")
}
