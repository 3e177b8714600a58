/*
 * Captures the arguments for accountSectionListContent. These include a TextStyle, a MutableState
 * named expanded, a list of Device items, and label strings paired with String callbacks. When
 * invoked on a LazyListScope, it calls accountSectionListContent with them and that scope last.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle

/** Builds the account section items in the given lazy list scope. */
class AccountSectionListContentLambda(
val section: AccountSection,
val state: AccountUiState,
val onBack: () -> Unit,
val tokens: AppThemeTokens,
val label: String,
val style: TextStyle,
val model: AvatarViewModel,
val flag: Boolean,
val onOpen: () -> Unit,
val expanded: MutableState<*>,
val actions: AccountUiActions,
val label1: String,
val onLabel1: (String) -> Unit,
val label2: String,
val onLabel2: (String) -> Unit,
val label3: String,
val onLabel3: (String) -> Unit,
val label4: String,
val onLabel4: (String) -> Unit,
val flag1: Boolean,
val onFlag: (Boolean) -> Unit,
val label5: String,
val onLabel6: (String) -> Unit,
val label6: String,
val onLabel7: (String) -> Unit,
val label7: String,
val onLabel8: (String) -> Unit,
val items: List<Device>,
val onItem: (Any?) -> Unit
) : Function1<LazyListScope, Unit> {
override fun invoke(p1: LazyListScope) {
// Pairing does not follow the names: label5 is followed by onLabel6, label6 by onLabel7 and label7
// by onLabel8. Only the positions here decide which value meets which callback. expanded is passed
// as the same MutableState object, so changes through it are shared with its creator.
accountSectionListContent(
section,
state,
onBack,
tokens,
label,
style,
model,
flag,
onOpen,
expanded,
actions,
label1,
onLabel1,
label2,
onLabel2,
label3,
onLabel3,
label4,
onLabel4,
flag1,
onFlag,
label5,
onLabel6,
label6,
onLabel7,
label7,
onLabel8,
items,
onItem,
p1
)
}
}
