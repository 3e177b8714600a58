/*
 * Shows the given log lines through LocalRunLogConsole as a list entry. The list is read as it was
 * passed at construction, and actions and tokens are forwarded alongside it.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RunLogItem(
    private val runLogs: List<String>,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = LocalRunLogConsole(
        runLogs = runLogs,
        actions = actions,
        tokens = tokens,
    )
}
