/*
 * Builds the header row of an account detail list: a round button at the start that runs the back
 * callback, and the account title in the remaining width, aligned right. Both pieces take their
 * colors from the shared theme tokens, so the row changes with whatever theme those tokens hold.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class AccountDetailTitleRow(
    private val accountDetailOnBack: () -> Unit,
    private val tokens: AppThemeTokens,
    private val accountDetailTitle: String,
    private val accountTitleStyle: TextStyle,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is a 42 dp surface at 94 percent of the token surface alpha. Because clickable
        // comes after size, the tap target is the whole 42 dp box. The button's inner content is
        // built from the same tokens.
        Surface(
            modifier = Modifier
                .size(42.dp)
                .clickable(onClick = accountDetailOnBack),
            shape = CircleShape,
            color = tokens.surface.copy(alpha = 0.94f),
            shadowElevation = 2.dp,
            content = AccountDetailSurfaceContent(tokens),
        )

        // weight(1f) gives the title all the width left after the 42 dp button and the 10 dp gap.
        // That lets TextAlign.Right push the text to the far edge of the row.
        Text(
            text = accountDetailTitle,
            modifier = Modifier.weight(1f),
            color = tokens.text,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right,
            style = accountTitleStyle,
        )
    }
}
