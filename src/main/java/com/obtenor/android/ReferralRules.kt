/*
 * Shows the controller's invitation text as small muted text.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * The invitation text the share sheet sends.
 */
@Composable
internal fun LazyItemScope.ReferralRules(controller: CommerceReferralController, context: Context, tokens: AppThemeTokens) {
    // A null invitation text shows nothing, so the item takes no space.
    controller.invitationText()?.let {
        Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}
