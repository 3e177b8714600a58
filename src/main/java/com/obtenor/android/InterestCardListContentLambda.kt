/*
 * Carries a mode, list state, theme tokens, text, a Context and several callbacks for
 * interestCardListContent. When invoked on a LazyListScope, it calls interestCardListContent with
 * them and that scope last.
 */
package com.obtenor.android

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope

/** Builds the interest card list items in the given lazy list scope. */
class InterestCardListContentLambda(
val mode: AccountMode,
val state: InterestCardListState,
val onAdd: () -> Unit,
val onBack: () -> Unit,
val tokens: AppThemeTokens,
val text: String,
val onEmpty: () -> Unit,
val onSelect: (Any?) -> Unit,
val onReset: () -> Unit,
val onEdit: (Any?) -> Unit,
val onRemove: (Any?) -> Unit,
val onToggle: (Any?) -> Unit,
val context: Context
) : Function1<LazyListScope, Unit> {
override fun invoke(p1: LazyListScope) {
// onSelect, onEdit, onRemove and onToggle all take Any?, so only their positions in this call tie
// each one to the right parameter.
interestCardListContent(
mode,
state,
onAdd,
onBack,
tokens,
text,
onEmpty,
onSelect,
onReset,
onEdit,
onRemove,
onToggle,
context,
p1
)
}
}
