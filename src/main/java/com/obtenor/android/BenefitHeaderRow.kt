/*
 * Builds the top row of the benefit list: a large title and a refresh action wired to the
 * controller. Whether the action is enabled depends on the busy flag and commerce state given at
 * construction.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class BenefitHeaderRow(
  private val tokens: AppThemeTokens,
  private val controller: BenefitCommerceController,
  private val busy: Boolean,
  private val state: BenefitCommerceState,
) {
  @Composable
  private fun LazyItemScope.invoke() {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) lets the title take all spare width, pushing the refresh action to the row's
      // end.
      Text(
        uiText("\u6743\u76ca\u5546\u57ce", "Benefits"),
        color = tokens.text,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.weight(1f),
      )
      // Refresh is disabled while busy and in STORAGE_ERROR, so in either case the button does not
      // call refresh.
      BenefitAction(uiText("\u5237\u65b0", "Refresh"), controller::refresh, enabled = !busy && state != BenefitCommerceState.STORAGE_ERROR, tokens = tokens)
    }
  }
}
