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
val onGenerate: () -> Unit,
val onBack: () -> Unit,
val tokens: AppThemeTokens,
val quotaLabel: String,
val onOpenAccount: () -> Unit,
val onRetentionDaysChange: (Any?) -> Unit,
val onOpenBookmarks: () -> Unit,
val onExpand: (Any?) -> Unit,
val onLessLikeThis: (Any?) -> Unit,
val onToggleBookmark: (Any?) -> Unit,
val context: Context
) : Function1<LazyListScope, Unit> {
override fun invoke(list: LazyListScope) {
// onRetentionDaysChange, onExpand, onLessLikeThis and onToggleBookmark all take Any?, so only
// their positions in this call tie each one to the right parameter.
interestCardListContent(
mode,
state,
onGenerate,
onBack,
tokens,
quotaLabel,
onOpenAccount,
onRetentionDaysChange,
onOpenBookmarks,
onExpand,
onLessLikeThis,
onToggleBookmark,
context,
list
)
}
}
