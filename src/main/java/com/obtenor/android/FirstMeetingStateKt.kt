package com.obtenor.android

import android.icu.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

/**
 * A local finish hides onboarding even while the server status is neither completed nor skipped.
 */
internal fun shouldShowNamingOnboarding(
    value: NamingPreferences,
    locallyFinished: Boolean,
): Boolean =
    !locallyFinished &&
    value.eligible &&
    value.status !in setOf(
        "completed",
        "skipped",
    )

/**
 * Returns empty for blank input and null when rejected for control characters, format characters
 * other than the zero-width joiner, or over 24 graphemes, so an emoji sequence counts once.
 */
internal fun firstMeetingName(value: String): String? {
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
    if (normalized.isEmpty()) return ""
    val hasUnsafeCharacter = normalized.codePoints().anyMatch { codePoint ->
        Character.isISOControl(codePoint) ||
            (Character.getType(codePoint) == Character.FORMAT.toInt() && codePoint != 0x200D)
    }
    val graphemes = BreakIterator.getCharacterInstance(Locale.ROOT).run {
        setText(normalized)
        var count = 0
        while (next() != BreakIterator.DONE) count += 1
        count
    }
    return if (hasUnsafeCharacter || graphemes > 24) null else normalized
}

internal fun firstMeetingIntroduction(userName: String, companionName: String): String =
    if (userName.isBlank()) {
        ""
    } else {
        uiText(
            "请叫我$userName，我想叫你$companionName。",
            "Please call me $userName. I'd like to call you $companionName.",
        )
    }
