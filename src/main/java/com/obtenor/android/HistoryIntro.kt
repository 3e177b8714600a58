package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the redemption history with its refresh button, and the read status below.
 */
@Composable
internal fun LazyItemScope.HistoryIntro(tokens: AppThemeTokens, controller: CommerceHistoryController) {
    CommerceHistoryHeading(uiText("兑换记录", "Redemptions"), tokens, controller.history.state, controller::refresh)
    Text(
        uiText("记录来自服务端导出，点开一条可查看凭据。", "Records come from the server export. Open one to see its receipt."),
        color = tokens.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
