/*
 * Stores the arguments for interestCardContent. When invoked with a Composer and an Int, it passes
 * them unchanged in declaration order, followed by those two values.
 */
package com.obtenor.android

import androidx.compose.runtime.Composer

/** Re-invokes the interest card content with the captured arguments on recomposition. */
class InterestCardContentLambda(
val interestCard: InterestCardUi,
val busy: Boolean,
val expanding: Boolean,
val saving: Boolean,
val savedPage: Boolean,
val enabled: Boolean,
val onOpenSource: () -> Unit,
val onExpand: () -> Unit,
val onRemove: () -> Unit,
val onToggleBookmark: (Any?) -> Unit,
val tokens: AppThemeTokens,
val number: Int,
val total: Int,
val collapsedLines: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(composer: Composer?, changed: Int) {
// The five Boolean flags are positional, so reordering the properties or the parameters would swap
// them without any type error.
interestCardContent(
interestCard,
busy,
expanding,
saving,
savedPage,
enabled,
onOpenSource,
onExpand,
onRemove,
onToggleBookmark,
tokens,
number,
total,
collapsedLines,
composer,
changed
)
}
}
