/*
 * Shows one text row in the theme's muted colour, stating that there is no extra allowance.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BenefitNoExtraAllowance(private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    Text(uiText("\u6682\u65e0\u8865\u5145\u989d\u5ea6", "No extra allowance"), color = tokens.muted)
  }
}
