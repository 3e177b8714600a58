package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The free-account footer of the naming onboarding, in its own language switch; the same text as
 * [FirstMeetingScreenText].
 */
@Composable
fun NamingOnboardingSurfaceContent(tokens: AppThemeTokens, isEnglish: Boolean) {
    Text(
        onboardingText(isEnglish, "免费账户可持续使用，聊天额度见账户页。", "Keep using your free account. View your chat allowance in Account."),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        color = tokens.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
