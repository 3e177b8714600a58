/*
 * Defines the selectable interface themes, each pairing a key, a display name, a description and
 * an AppThemeTokens palette. The constructor is private, so the only instances are the presets
 * built in the companion object. Code that stores a theme keeps its key string, and fromKey turns
 * that string back into one of the presets. AppUiTheme carries its own isTech flag beside the one
 * inside its tokens; each preset sets both to the same value, and that match has to be kept by
 * hand.
 */
package com.obtenor.android

import androidx.compose.ui.graphics.Color

/**
 * 界面主题：标识、展示名、描述与颜色令牌。
 */
data class AppUiTheme private constructor(
    /** 主题标识。 */
    val key: String,
    /** 中文展示名。 */
    val displayName: String,
    /** 主题描述。 */
    val description: String,
    /** 颜色令牌。 */
    val tokens: AppThemeTokens,
    /** 是否为科技风主题。 */
    val isTech: Boolean = false,
) {
    /** 预置主题与按 key 查找。 */
    companion object {
        /**
         * Tokens are positional in this order: background, panel, surface, soft, text, muted,
         * border, line, inverse, inverseText. This preset is the only one with isMonochrome set,
         * and it keeps the default assistantBubble, no backgroundEnd and an empty aura.
         */
        val Minimal =
            AppUiTheme(
                "minimal",
                "极简",
                "Minimal Ink",
                AppThemeTokens(
                    Color(0xFFF2F2EF),
                    Color(0xFFF8F8F5),
                    Color(0xFFFBFBF8),
                    Color(0xFFE9E9E4),
                    Color(0xFF1C1C1A),
                    Color(0xFF6B6B66),
                    Color(0xFFD2D2CC),
                    Color(0xFFE0E0DA),
                    Color(0xFF1F1F1D),
                    Color.White,
                    isMonochrome = true,
                ),
            )
        /**
         * The border alpha byte is 00, so the default outline is fully transparent, and line has a
         * low alpha of 1C. This preset is also what fromKey returns for null or unrecognized keys.
         */
        val Warm =
            AppUiTheme(
                "warm",
                "暖伴",
                "Warm Companion",
                AppThemeTokens(
                    Color(0xFFF3EDE3),
                    Color(0xFFFFFBF6),
                    Color(0xFFFFFFFF),
                    Color(0xFFF7E7D8),
                    Color(0xFF2C2418),
                    Color(0xFF7A6A55),
                    Color(0x00DDD0BF),
                    Color(0x1CE0CDB8),
                    Color(0xFF8B5A2B),
                    Color(0xFFFFFFFF),
                ),
            )
        /**
         * Panel and surface are the same color, so cards drawn on surface show no fill contrast
         * against the panel behind them.
         */
        val ChineseClassic =
            AppUiTheme(
                "classic",
                "竹晨",
                "Chinese Classic",
                AppThemeTokens(
                    Color(0xFFF7F4E9),
                    Color(0xFFFFFCF2),
                    Color(0xFFFFFCF2),
                    Color(0xFFEFF3E6),
                    Color(0xFF263E32),
                    Color(0xFF7C8B70),
                    Color(0xFFC9C8A8),
                    Color(0xFFE3DEC7),
                    Color(0xFF4F7D5A),
                    Color(0xFFFFFFFF),
                ),
            )
        /**
         * This is the first of three presets that fill in the optional token fields:
         * assistantBubble, a backgroundEnd for the background gradient, and four aura colors. The
         * trailing true is the theme-level isTech, and it matches isTech = true inside the tokens.
         */
        val Editorial =
            AppUiTheme(
                "editorial",
                "晨曦暖玉",
                "Morning Jade",
                AppThemeTokens(
                    Color(0xFFF7F2EA),
                    Color(0xFFFFFDF9),
                    Color(0xFFFFFFFF),
                    Color(0xFFF3ECE2),
                    Color(0xFF1F1A16),
                    Color(0xFF5C5046),
                    Color(0xFFEAE0D2),
                    Color(0xFFEAE0D2),
                    Color(0xFFC85A38),
                    Color(0xFFFFFFFF),
                    isTech = true,
                    assistantBubble = Color(0xFFFBF3EA),
                    backgroundEnd = Color(0xFFE8DFD1),
                    aura =
                        listOf(
                            Color(0xFFFF8559),
                            Color(0xFFFBB040),
                            Color(0xFF68C5DB),
                            Color(0xFFF472B6),
                        ),
                ),
                true,
            )
        /**
         * This preset has the same shape as Editorial. Border and line are equal, so outlines and
         * dividers draw in the same color.
         */
        val Botanical =
            AppUiTheme(
                "botanical",
                "森系灵动",
                "Forest Breeze",
                AppThemeTokens(
                    Color(0xFFE6F1EA),
                    Color(0xFFFAFCFA),
                    Color(0xFFFFFFFF),
                    Color(0xFFE2EFE6),
                    Color(0xFF111C15),
                    Color(0xFF46594D),
                    Color(0xFFC9DFD0),
                    Color(0xFFC9DFD0),
                    Color(0xFF216B4E),
                    Color(0xFFFFFFFF),
                    isTech = true,
                    assistantBubble = Color(0xFFF2F8F4),
                    backgroundEnd = Color(0xFFD8E7DE),
                    aura =
                        listOf(
                            Color(0xFF34D399),
                            Color(0xFF38BDF8),
                            Color(0xFFA78BFA),
                            Color(0xFFFBBC1B),
                        ),
                ),
                true,
            )
        /**
         * This is the only dark preset. Its background is near black, so its luminance is far
         * below the 0.25 threshold and AppThemeTokens.isDark is true. Because inverse is a light
         * orange here, inverseText is dark instead of the white used by the other presets.
         */
        val Obsidian =
            AppUiTheme(
                "obsidian",
                "曜石流光",
                "Obsidian Glow",
                AppThemeTokens(
                    Color(0xFF121110),
                    Color(0xFF221F1C),
                    Color(0xFF2A2522),
                    Color(0xFF292421),
                    Color(0xFFFAF6F0),
                    Color(0xFFC2B5A8),
                    Color(0xFF423933),
                    Color(0xFF423933),
                    Color(0xFFEB7A54),
                    Color(0xFF1A1512),
                    isTech = true,
                    assistantBubble = Color(0xFF2D2824),
                    backgroundEnd = Color(0xFF1C1917),
                    aura =
                        listOf(
                            Color(0xFFFF6B6B),
                            Color(0xFFF59E0B),
                            Color(0xFF6366F1),
                            Color(0xFFEC4899),
                        ),
                ),
                true,
            )

        /**
         * Matching is exact and case-sensitive. For example, "focus" gives ChineseClassic, while
         * "Obsidian", an empty string and null all fall through to Warm.
         */
        fun fromKey(key: String?): AppUiTheme =
            when (key) {
                "minimal" -> Minimal
                "warm" -> Warm
                // "focus" 同样映射到竹晨。
                "classic", "focus" -> ChineseClassic
                "editorial" -> Editorial
                "botanical" -> Botanical
                "obsidian" -> Obsidian
                else -> Warm
            }
    }
}
