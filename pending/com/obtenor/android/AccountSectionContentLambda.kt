/*
 * Holds the full argument set for accountSectionContent. This covers the section, UI state, view
 * model and theme tokens. It also holds seven String labels, each paired with a String callback,
 * and a flag with its Boolean callback. FAQ items, actions and further callbacks complete the set.
 * Invoking it with a Composer and an Int repeats the call with these stored values plus those two.
 */
package com.obtenor.android

import androidx.compose.runtime.Composer

/** Re-invokes the account section content with the captured arguments on recomposition. */
class AccountSectionContentLambda(
val section: AccountSection,
val state: AccountUiState,
val model: AvatarViewModel,
val tokens: AppThemeTokens,
val label: String,
val onLabel: (String) -> Unit,
val label1: String,
val onLabel1: (String) -> Unit,
val label2: String,
val onLabel2: (String) -> Unit,
val label3: String,
val onLabel3: (String) -> Unit,
val flag: Boolean,
val onFlag: (Boolean) -> Unit,
val label4: String,
val onLabel4: (String) -> Unit,
val label5: String,
val onLabel5: (String) -> Unit,
val label6: String,
val onLabel6: (String) -> Unit,
val items: List<AccountFaqItem>,
val actions: AccountUiActions,
val flag1: Boolean,
val onOpen: () -> Unit,
val onSelect: (Any?) -> Unit,
val onClose: () -> Unit,
val label7: Int,
val index: Int,
val scale: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(p1: Composer?, p2: Int) {
// Each String label sits directly before its own callback, so a value and its handler travel
// together. label7, index and scale are Int values passed just ahead of p1 and p2.
accountSectionContent(
section,
state,
model,
tokens,
label,
onLabel,
label1,
onLabel1,
label2,
onLabel2,
label3,
onLabel3,
flag,
onFlag,
label4,
onLabel4,
label5,
onLabel5,
label6,
onLabel6,
items,
actions,
flag1,
onOpen,
onSelect,
onClose,
label7,
index,
scale,
p1,
p2
)
}
}
