/*
 * Renders the system-share button as a lazy-list item, and a click passes the held Context to the
 * controller's share call.
 */
package com.obtenor.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommerceShareAction(
    private val controller: CommerceReferralController,
    private val context: Context,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button is enabled only while the controller's referral state equals READY, so
        // sharing cannot start in any other state.
        CommerceHistoryAction(
            label = uiText("系统分享", "Share"),
            onClick = { controller.share(context) },
            enabled = controller.referral.state == CommerceReadState.READY,
            tokens = tokens,
        )
    }
}
