/*
 * Wraps BenefitStatus as a lazy-list item, passing it the controller and theme tokens unchanged.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BenefitStatusItem(private val controller: BenefitCommerceController, private val tokens: AppThemeTokens) {
  @Composable
  private fun LazyItemScope.invoke() {
    BenefitStatus(controller, tokens)
  }
}
