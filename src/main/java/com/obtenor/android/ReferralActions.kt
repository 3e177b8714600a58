package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The referral read status (progress, error or nothing once loaded).
 */
@Composable
internal fun LazyItemScope.ReferralActions(controller: CommerceReferralController, tokens: AppThemeTokens) {
    CommerceReadStatus(controller.referral.state, tokens)
}
