/*
 * Draws a divider row in the theme's line colour to split sections of the benefit list.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

private class BenefitDividerItem(private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    Divider(color = tokens.line)
  }
}
