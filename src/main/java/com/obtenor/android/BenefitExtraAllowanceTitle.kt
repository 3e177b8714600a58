/*
 * Renders the heading row that opens the extra-allowance section of the benefit list, as a medium
 * title in the theme's text colour.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BenefitExtraAllowanceTitle(private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    Text(
      uiText("\u6211\u7684\u8865\u5145\u989d\u5ea6", "My extra allowance"),
      color = tokens.text,
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
