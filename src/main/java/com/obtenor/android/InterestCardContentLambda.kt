/*
 * Stores the arguments for interestCardContent. When invoked with a Composer and an Int, it passes
 * them unchanged in declaration order, followed by those two values.
 */
package com.obtenor.android

import androidx.compose.runtime.Composer

/** Re-invokes the interest card content with the captured arguments on recomposition. */
class InterestCardContentLambda(
val interestCard: InterestCardUi,
val flag: Boolean,
val flag1: Boolean,
val flag2: Boolean,
val flag3: Boolean,
val flag4: Boolean,
val onClick: () -> Unit,
val onEdit: () -> Unit,
val onRemove: () -> Unit,
val onToggle: (Any?) -> Unit,
val tokens: AppThemeTokens,
val label: Int,
val index: Int,
val scale: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(p1: Composer?, p2: Int) {
// The five Boolean flags are positional, so reordering the properties or the parameters would swap
// them without any type error.
interestCardContent(
interestCard,
flag,
flag1,
flag2,
flag3,
flag4,
onClick,
onEdit,
onRemove,
onToggle,
tokens,
label,
index,
scale,
p1,
p2
)
}
}
