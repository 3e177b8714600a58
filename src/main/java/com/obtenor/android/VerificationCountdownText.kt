package com.obtenor.android

/**
 * The label of a send-code button: the remaining wait while a countdown runs, else the default.
 */
fun verificationCountdownText(seconds: Int, defaultLabel: String): String =
    if (seconds > 0) uiText("${seconds} 秒后重发", "Resend in ${seconds}s") else defaultLabel
