package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * What sharing does and does not earn.
 */
@Composable
internal fun LazyItemScope.ReferralNotice(tokens: AppThemeTokens) {
    with(CommerceShareNotes(tokens)) { invoke() }
}
