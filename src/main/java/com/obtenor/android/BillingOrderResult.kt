/*
 * Bundles an order call's outcome flags with an optional order, pay parameters and entitlement.
 */
package com.obtenor.android

data class BillingOrderResult(
  val ok: Boolean,
  val dryRun: Boolean,
  val requiresReconcile: Boolean,
  val order: BillingOrder?,
  val payParameters: WechatPayParameters?,
  val entitlement: BillingEntitlement?,
)
