/*
 * Replays a call to accountSectionPage. When invoked with a Composer and an Int, it passes the
 * stored section, state, view model, tokens, label and callback pairs, FAQ items, actions and
 * remaining callbacks, followed by those two values.
 */
package com.obtenor.android

import androidx.compose.runtime.Composer

/** Re-invokes the account section page with the captured arguments on recomposition. */
class AccountSectionPageLambda(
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
// The property types match AccountSectionContentLambda one for one, but this object calls
// accountSectionPage instead. The seven String labels each sit directly before their String
// callback. label7, index and scale are Ints placed ahead of p1 and p2.
accountSectionPage(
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
