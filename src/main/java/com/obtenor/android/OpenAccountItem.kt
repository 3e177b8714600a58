/*
 * Renders a full-width 50 dp button in the inverse theme colors that calls the given open-account
 * callback when tapped, with its label drawn by openAccountLabel.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OpenAccountItem(
    private val onOpenAccount: () -> Unit,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = onOpenAccount,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = ContinuousRoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tokens.inverse,
                contentColor = tokens.inverseText
            )
        ) {
            openAccountLabel()
        }
    }
}
