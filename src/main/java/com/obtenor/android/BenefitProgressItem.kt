/*
 * Shows a loading bar across the full width of the list in the theme's inverse colour.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class BenefitProgressItem(private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    // No progress value is passed, so the bar animates without showing any fraction.
    LinearProgressIndicator(Modifier.fillMaxWidth(), color = tokens.inverse)
  }
}
