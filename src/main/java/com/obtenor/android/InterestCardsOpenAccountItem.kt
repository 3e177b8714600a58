/*
 * Renders a full-width, 50dp-tall button in a lazy list that calls onOpenAccount when tapped. It
 * takes its colors from the theme's inverse tokens and shows only an account icon, with no text
 * label.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.InterestCardsOpenAccountItem(onOpenAccount: () -> Unit, tokens: AppThemeTokens) {
    // onClick receives the callback itself rather than a wrapper, so every tap calls onOpenAccount
    // directly.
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
    ) { AccountMenuIcon(modifier = Modifier.size(16.dp)) }
}
