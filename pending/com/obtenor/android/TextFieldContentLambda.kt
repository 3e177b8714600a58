/*
 * Stores the inputs for textFieldContent: the current text with its change callback, label and
 * hint strings, a Float value, a VisualTransformation and composable content. When invoked with a
 * Composer and an Int, it calls textFieldContent with them plus those two values.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

/** Re-invokes the text field content with the captured arguments on recomposition. */
class TextFieldContentLambda(
val text: String,
val onValueChange: (String) -> Unit,
val label: String,
val tokens: AppThemeTokens,
val modifier: Modifier,
val flag: Boolean,
val value: Float,
val transformation: VisualTransformation,
val content: @Composable() () -> Unit,
val hint: String,
val flag1: Boolean,
val changed: Int,
val changed1: Int,
val scale: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(p1: Composer?, p2: Int) {
// text is captured once, so every call uses the text held when this object was built, while edits
// are reported through onValueChange.
textFieldContent(
text,
onValueChange,
label,
tokens,
modifier,
flag,
value,
transformation,
content,
hint,
flag1,
changed,
changed1,
scale,
p1,
p2
)
}
}
