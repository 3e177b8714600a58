/*
 * Immutable snapshot that groups billing flags, the environment, the offered products and the
 * current entitlement.
 */
package com.obtenor.android

internal data class BillingOverview(
    val enabled: Boolean,
    val purchaseAllowed: Boolean,
    val fixedTerm: Boolean,
    val autoRenew: Boolean,
    val environment: String,
    val providerConfigured: Boolean,
    val products: List<BillingProduct>,
    val entitlement: BillingEntitlement,
)
