package com.obtenor.android

/**
 * The interest-card status line for a generation request that failed before any answer.
 */
fun Throwable.interestCardGenerateErrorMessage(): String =
    when {
        isHttpUnauthorized() -> uiText("登录状态已失效，请重新登录。", "Your sign-in has expired. Please sign in again.")
        else -> message?.takeIf { it.isNotBlank() }
            ?: uiText("兴趣卡片生成失败，请稍后再试。", "Interest card generation failed. Try again later.")
    }
