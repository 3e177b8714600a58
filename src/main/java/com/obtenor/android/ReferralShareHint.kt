package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * The invite link as it will be shared.
 */
@Composable
internal fun LazyItemScope.ReferralShareHint(referral: CommerceReferralSnapshot, tokens: AppThemeTokens) {
    // The share URL is shown in full, unshortened, in small muted type.
    Text(referral.shareUrl, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
}
