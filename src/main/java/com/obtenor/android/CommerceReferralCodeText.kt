/*
 * Shows the snapshot's referral code in large title type as a lazy-list item.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class CommerceReferralCodeText(
    private val snapshot: CommerceReferralSnapshot,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The "referral-code" test tag lets UI tests find this node, so renaming it breaks any
        // lookup that uses that tag.
        Text(
            snapshot.code,
            modifier = Modifier.testTag("referral-code"),
            color = tokens.text,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
