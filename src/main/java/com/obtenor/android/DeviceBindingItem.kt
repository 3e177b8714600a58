/*
 * Turns DeviceBindingPanel into a list entry. The state, actions, tokens and reminder callback are
 * fixed when the object is built, and invoke lets it be called directly with a LazyItemScope.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DeviceBindingItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
    private val onPostTestReminder: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = DeviceBindingPanel(
        uiState = uiState,
        actions = actions,
        tokens = tokens,
        onPostTestReminder = onPostTestReminder,
    )
}
