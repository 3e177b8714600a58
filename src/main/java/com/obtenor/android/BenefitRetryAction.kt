/*
 * A callback object that passes each call on to the controller's retry.
 */
package com.obtenor.android

private class BenefitRetryAction(private val controller: BenefitCommerceController) : () -> Unit {
  override fun invoke() = controller.retry()
}
