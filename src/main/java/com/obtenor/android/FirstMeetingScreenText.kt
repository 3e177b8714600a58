/*
 * Renders a small muted caption across the full width with padding, passing uiText a Chinese and
 * an English string that say the free account stays usable and point to the Account page for the
 * chat allowance.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FirstMeetingScreenText(tokens: AppThemeTokens) {
    Text(
        uiText(
            "免费账户可持续使用，聊天额度见账户页。",
            "Keep using your free account. View your chat allowance in Account."
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        color = tokens.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}
