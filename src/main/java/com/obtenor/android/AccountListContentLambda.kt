/*
 * Captures the arguments for accountListContent. When invoked on a LazyListScope, it calls
 * accountListContent with them, passing that scope as the last argument.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope

/** Builds the account list items in the given lazy list scope. */
internal class AccountListContentLambda(
val tokens: AppThemeTokens,
val flag: Boolean,
val onOpen: () -> Unit,
val state: AccountUiState,
val model: AvatarViewModel,
val onRefresh: () -> Unit,
val onAction: (Any?) -> Unit,
val actions: AccountUiActions,
val flag1: Boolean
) : Function1<LazyListScope, Unit> {
override fun invoke(p1: LazyListScope) {
// The scope is supplied on each call and never stored, so items go into whichever scope invokes
// this object.
accountListContent(
tokens,
flag,
onOpen,
state,
model,
onRefresh,
onAction,
actions,
flag1,
p1
)
}
}
