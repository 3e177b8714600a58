/*
 * Captures the arguments for accountListContent. When invoked on a LazyListScope, it calls
 * accountListContent with them, passing that scope as the last argument.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope

/** Builds the account list items in the given lazy list scope. */
internal class AccountListContentLambda(
val tokens: AppThemeTokens,
val connected: Boolean,
val onPickAvatar: () -> Unit,
val uiState: AccountUiState,
val model: AvatarViewModel,
val onEditName: () -> Unit,
val onOpenSection: (Any?) -> Unit,
val actions: AccountUiActions,
val guest: Boolean
) : Function1<LazyListScope, Unit> {
override fun invoke(scope: LazyListScope) {
// The scope is supplied on each call and never stored, so items go into whichever scope invokes
// this object.
accountListContent(
tokens,
connected,
onPickAvatar,
uiState,
model,
onEditName,
onOpenSection,
actions,
guest,
scope
)
}
}
