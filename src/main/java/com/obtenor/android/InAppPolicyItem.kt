/*
 * Shows the policy page at the URL that documentUrl gives for the captured section; a null URL
 * throws NullPointerException.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InAppPolicyItem(private val section: AccountSection) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InAppPolicyPage(documentUrl(section)!!)
    }
}
