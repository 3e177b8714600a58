/*
 * Renders the balance heading row of the benefit list from an optional snapshot, in the theme's
 * text colour at medium title size.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BenefitBalanceItem(private val snapshot: BenefitSnapshot?, private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    // A null snapshot means no balance yet, so the not-loaded message shows; otherwise the balance
    // is put into both text variants.
    Text(
      if (snapshot == null) uiText("\u4f59\u989d\u5c1a\u672a\u83b7\u53d6", "Balance not loaded") else uiText("\u53ef\u7528\u79ef\u5206 ${snapshot.balance}", "${snapshot.balance} points available"),
      color = tokens.text,
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
