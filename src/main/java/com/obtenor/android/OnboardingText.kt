package com.obtenor.android

/**
 * The naming onboarding's own language switch: the English text when isEnglish, else the Chinese.
 */
internal fun onboardingText(isEnglish: Boolean, zh: String, en: String): String = if (isEnglish) en else zh
