package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Title of the invitation sheet with its refresh button.
 */
@Composable
internal fun LazyItemScope.ReferralIntro(tokens: AppThemeTokens, controller: CommerceReferralController) {
    CommerceHistoryHeading(uiText("邀请朋友", "Invite friends"), tokens, controller.referral.state, controller::refresh)
}
