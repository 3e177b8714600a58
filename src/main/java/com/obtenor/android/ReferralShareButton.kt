/*
 * Places the copy actions first and the system share action after them, in that order.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Copy the code or the link, and the system share sheet.
 */
@Composable
internal fun LazyItemScope.ReferralShareButton(context: Context, referral: CommerceReferralSnapshot, copied: MutableState<Boolean>, controller: CommerceReferralController, tokens: AppThemeTokens) {
    with(CommerceReferralActions(context, referral, copied, controller, tokens)) { invoke() }
    with(CommerceShareAction(controller, context, tokens)) { invoke() }
}
