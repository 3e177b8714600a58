/*
 * Shows a centered placeholder for a lazy list that has no sharing permissions: a share icon above
 * a title and a subtitle. Each string is given in Chinese and English to uiText, and every color
 * comes from the passed theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.MemorySharingEmptyState(tokens: AppThemeTokens) {
    // The 62dp top padding sets the block well below the top of the list, spacedBy puts 14dp
    // between each of the three children, and the "sharing-empty" tag lets UI tests find this
    // state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 62.dp, bottom = 24.dp)
            .testTag("sharing-empty"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null contentDescription, accessibility services skip the icon, so only the two
        // texts are read.
        Icon(
            painter = painterResource(R.drawable.ic_lucide_share_2),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = tokens.muted
        )
        // The title uses tokens.text while the icon and subtitle use tokens.muted, so the heading
        // has the strongest contrast.
        Text(
            text = uiText("暂无分享授权", "No sharing permissions"),
            color = tokens.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.sp,
            lineHeight = 26.sp
        )
        Text(
            text = uiText("记忆默认保持私密", "Memories are private by default"),
            color = tokens.muted,
            fontSize = 14.sp,
            letterSpacing = 0.sp,
            lineHeight = 21.sp
        )
    }
}
