/*
 * Keeps a first-meeting completion flag and a chosen user name in SharedPreferences, scoped per
 * server and user, and decides whether naming onboarding should appear. It also validates a typed
 * name and builds the introduction sentence. The flag and the name share one key built from
 * avatarOwnerKey, and the name adds a suffix to it. Reads and writes therefore reach the same
 * entry only when they pass the same baseUrl and userId.
 */
package com.obtenor.android

import android.content.SharedPreferences
import android.icu.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

class FirstMeetingState(
    private val prefs: SharedPreferences,
) {
    /**
     * Defaults to false when nothing has been stored for this server and user.
     */
    fun completed(baseUrl: String, userId: String): Boolean =
        prefs.getBoolean(key(baseUrl, userId), false)

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun finish(baseUrl: String, userId: String): Boolean =
        prefs.edit().putBoolean(key(baseUrl, userId), true).commit()

    /**
     * Gives an empty string when no name was saved.
     */
    fun userName(baseUrl: String, userId: String): String =
        prefs.getString(key(baseUrl, userId) + NAME_KEY_SUFFIX, "").orEmpty()

    /**
     * Both values go into one editor, so one commit writes the flag and the name together.
     */
    fun finishWithName(baseUrl: String, userId: String, name: String): Boolean =
        prefs.edit()
            .putBoolean(key(baseUrl, userId), true)
            .putString(key(baseUrl, userId) + NAME_KEY_SUFFIX, name)
            .commit()

    private fun key(baseUrl: String, userId: String): String =
        "first_meeting.v1." + avatarOwnerKey(baseUrl, userId)

    private companion object {
        const val NAME_KEY_SUFFIX = ".name"
    }
}

/**
 * Returns true only when this device has not finished, the preferences say the user is eligible,
 * and the status is neither completed nor skipped.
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
    // Trimming first makes whitespace-only input return empty instead of null.
    if (normalized.isEmpty()) return ""
    val hasUnsafeCharacter = normalized.codePoints().anyMatch { codePoint ->
        Character.isISOControl(codePoint) ||
            (Character.getType(codePoint) == Character.FORMAT.toInt() && codePoint != 0x200D)
    }
    val graphemes = BreakIterator.getCharacterInstance(Locale.ROOT).run {
        setText(normalized)
        var count = 0
        // Each next() moves to the following grapheme boundary; for example, "ab" counts 2.
        while (next() != BreakIterator.DONE) count += 1
        count
    }
    return if (hasUnsafeCharacter || graphemes > 24) null else normalized
}

/**
 * A blank user name gives an empty string instead of a sentence.
 */
internal fun firstMeetingIntroduction(userName: String, companionName: String): String =
    if (userName.isBlank()) {
        ""
    } else {
        uiText(
            "请叫我$userName，我想叫你$companionName。",
            "Please call me $userName. I'd like to call you $companionName.",
        )
    }
