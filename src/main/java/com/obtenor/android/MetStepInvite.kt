package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The first page of [FirstMeetingScreen] when the caller supplies no extra content: the title in a
 * pill above the bundled round avatar.
 */
@Composable
fun MetStepInvite(tokens: AppThemeTokens, title: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        FirstMeetingPill(text = title, tokens = tokens)
        FirstMeetingAvatar(avatarPath = null, size = 142, isRound = true)
    }
}
