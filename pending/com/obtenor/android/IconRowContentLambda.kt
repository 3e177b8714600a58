/*
 * Keeps the arguments for iconRowContent, including a nullable AppIcon. When invoked with a
 * Composer and an Int, it calls iconRowContent with them in declaration order plus those two
 * values.
 */
package com.obtenor.android

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-invokes the icon row content with the captured arguments on recomposition. */
class IconRowContentLambda(
val text: String,
val text1: String,
val text2: String,
val tokens: AppThemeTokens,
val modifier: Modifier,
val flag: Boolean,
val flag1: Boolean,
val icon: AppIcon?,
val flag2: Boolean,
val flag3: Boolean,
val onClick: () -> Unit,
val changed: Int,
val changed1: Int,
val scale: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(p1: Composer?, p2: Int) {
// icon is forwarded as it is, even when null. changed, changed1 and scale come before the Composer
// and Int supplied by the caller.
iconRowContent(
text,
text1,
text2,
tokens,
modifier,
flag,
flag1,
icon,
flag2,
flag3,
onClick,
changed,
changed1,
scale,
p1,
p2
)
}
}
