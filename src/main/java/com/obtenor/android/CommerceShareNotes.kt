/*
 * Renders the referral fine print as a lazy-list item in small muted type.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommerceShareNotes(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The note says copying, sharing and clicks earn nothing and that the server decides
        // rewards, so this text promises no points on the client side.
        Text(
            uiText(
                "复制、分享和点击不会获得积分。新朋友仍需手机号验证；奖励资格及实际到账以服务端为准。",
                "Copying, sharing and clicks earn no points. New friends still verify their phone; eligibility and actual rewards are determined by the server.",
            ),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
