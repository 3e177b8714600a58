/*
 * A click callback that writes its product into the shared selection state, so code reading that
 * state recomposes.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

private class BenefitProductSelectAction(
  private val product: BenefitProduct,
  private val selectedState: MutableState<BenefitProduct?>,
) : () -> Unit {
  override fun invoke() {
    selectedState.value = product
  }
}
