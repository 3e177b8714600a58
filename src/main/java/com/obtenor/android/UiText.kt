package com.obtenor.android

import java.util.Locale

/**
 * The display language chosen in settings ("zh" or "en"); null follows the device locale.
 */
@Volatile
private var uiLanguageOverride: String? = null

/**
 * Maps a stored or chosen language to "zh" or "en"; anything else means no override.
 */
internal fun normalizedUiLanguage(language: String?): String? =
    when (language?.trim()?.lowercase(Locale.ROOT)?.substringBefore('-')?.substringBefore('_')) {
        "zh" -> "zh"
        "en" -> "en"
        else -> null
    }

/**
 * Makes every later uiText call follow the given language (null: the device locale).
 */
internal fun applyUiLanguageOverride(language: String?) {
    uiLanguageOverride = normalizedUiLanguage(language)
}

/**
 * The text of the current display language: Chinese, or English for any other locale.
 */
fun uiText(zh: String, en: String): String {
    val language = uiLanguageOverride ?: Locale.getDefault().language
    return if (language == "zh") zh else en
}
