package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The proactive settings save button's label: ProactiveSaveButtonLabel for this state. */
@Composable
internal fun RowScope.ButtonContent(uiState: AccountUiState) {
    with(ProactiveSaveButtonLabel(uiState)) { Content() }
}
