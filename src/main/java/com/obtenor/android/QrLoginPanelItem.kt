/*
 * Renders QrLoginPanel as a lazy list item, wiring its scan button to the caller's scanner
 * callback.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class QrLoginPanelItem(
    private val model: AvatarViewModel,
    private val isQrBusy: Boolean,
    private val onOpenScanner: () -> Unit,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        QrLoginPanel(
            status = model.qrLoginStatus,
            error = model.qrLoginError,
            busy = isQrBusy,
            onScan = onOpenScanner,
            tokens = tokens
        )
    }
}
