package com.obtenor.android

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** 主题令牌：一套主题的全部颜色与派生材质。 */
data class AppThemeTokens(
    /** 页面背景。 */
    val background: Color,
    /** 主内容材质。 */
    val panel: Color,
    /** 卡片、输入框、弹层材质。 */
    val surface: Color,
    /** 次级材质。 */
    val soft: Color,
    /** 主要正文和标题。 */
    val text: Color,
    /** 说明文字。 */
    val muted: Color,
    /** 默认描边。 */
    val border: Color,
    /** 分割线和更弱的结构线。 */
    val line: Color,
    /** 强反差底色。 */
    val inverse: Color,
    /** inverse 上的前景色。 */
    val inverseText: Color,
    /** 是否为科技风主题。 */
    val isTech: Boolean = false,
    /** 助手消息底色。 */
    val assistantBubble: Color = Color(0xFFFFF2E5),
    /** 背景渐变的尾色，可为空。 */
    val backgroundEnd: Color? = null,
    /** 背景氛围光颜色。 */
    val aura: List<Color> = emptyList(),
    /** 是否为单色极简配色。 */
    val isMonochrome: Boolean = false,
) {
    /** 卡片垂直渐变 brush。 */
    val cardBrush: Brush
        get() = Brush.verticalGradient(listOf(panel, lerp(panel, soft, .55f)))

    /** 卡片阴影使用的深色。 */
    val cardShadow: Color
        get() = lerp(inverse, Color.Black, .25f)

    /** 比标准卡片更轻的阴影色。 */
    val floatingShadow: Color
        get() = lerp(inverse, Color.Black, .12f)

    /** 紧凑控件的阴影色，深于标准卡片。 */
    val compactShadow: Color
        get() = lerp(inverse, Color.Black, .34f)

    /** 背景亮度低于阈值，代表深色配色。 */
    val isDark: Boolean
        get() = background.luminance() < .25f
}
