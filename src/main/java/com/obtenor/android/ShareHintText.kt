/*
 * Shows a fixed muted hint that the invite link can be shared but no reward rules are available,
 * so no points reward is promised; it reads only tokens.muted.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ShareHintText(private val tokens: AppThemeTokens) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = uiText(
                "可以分享邀请链接。服务端尚未提供奖励规则，不承诺积分奖励。",
                "You can share this invite link. Reward rules are unavailable; no points reward is promised."
            ),
            color = tokens.muted
        )
    }
}
