/*
 * Renders one row of the memory-sharing lazy list from the fact at the given index. It builds one
 * rounded, shadowed modifier and adds a checkbox-style toggle only while selecting is on. The
 * selected set drives both the toggle value and a thin border. All other state is passed on to
 * MemorySharingFactContent, which draws the row body.
 */
package com.obtenor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

private class MemorySharingItem(
    private val items: List<StableMemoryFact>,
    private val busy: Boolean,
    private val busyIds: Set<String>,
    private val tokens: AppThemeTokens,
    private val loading: Boolean,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val errors: Map<String, String>,
    private val selectable: Set<String>,
    private val pending: MutableState<Set<String>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val fact = items[index]
        val shape = ContinuousRoundedCornerShape(22.dp)
        // A row counts as busy when the whole screen is busy or its own id is in busyIds, and busy
        // rows cannot be toggled.
        val rowBusy = busy || fact.id in busyIds
        var modifier: Modifier = Modifier.fillMaxWidth()
            .testTag("sharing-fact-${fact.id}")
            .appShadow(AppShadowStyle.Compact, tokens, shape)
        if (selecting.value) {
            val isSelected = fact.id in selected.value
            // Loading also disables the toggle, but a disabled row still shows whether it is
            // checked.
            val enabled = !rowBusy && !loading
            modifier = modifier
                .toggleable(
                    value = isSelected,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = remember(fact) {
                        MemorySharingToggle(fact, selected)
                    },
                )
        }
        Surface(
            modifier = modifier,
            shape = shape,
            color = tokens.surface,
            tonalElevation = 0.dp,
            border = if (fact.id in selected.value) {
                BorderStroke(1.dp, tokens.inverse)
            } else {
                null
            },
        ) {
            MemorySharingFactContent(
                fact = fact,
                tokens = tokens,
                errors = errors,
                rowBusy = rowBusy,
                selecting = selecting,
                selected = selected,
                loading = loading,
                selectable = selectable,
                pending = pending,
                busyIds = busyIds,
            )
        }
    }
}
