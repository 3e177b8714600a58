/*
 * Builds the billing overview from two replies. The product list and flags come from the products
 * reply, and the entitlement comes from the other reply through toBillingEntitlement. Entries in
 * products that are not objects are dropped too.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * Joins the products reply and the entitlement reply; products without a product_id are skipped.
 */
internal fun toBillingOverview(productsJson: JSONObject, entitlementJson: JSONObject): BillingOverview {
    // A missing products array yields an empty list rather than an error.
    val array = productsJson.optJSONArray("products")
    val products = if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Numbers default to 0 and currency defaults to CNY, so a product without amount_fen reads
        // as an amount of 0.
        BillingProduct(
            productId = item.optStringOrNull("product_id") ?: return@mapNotNull null,
            title = item.optStringOrNull("title").orEmpty(),
            titleEn = item.optStringOrNull("title_en").orEmpty(),
            description = item.optStringOrNull("description").orEmpty(),
            durationDays = item.optInt("duration_days", 0),
            amountFen = item.optInt("amount_fen", 0),
            currency = item.optStringOrNull("currency") ?: "CNY",
            priceDisplay = item.optStringOrNull("price_display").orEmpty(),
        )
    }
    // Every flag defaults to false except fixed_term, which defaults to true.
    return BillingOverview(
        enabled = productsJson.optBoolean("enabled", false),
        purchaseAllowed = productsJson.optBoolean("purchase_allowed", false),
        fixedTerm = productsJson.optBoolean("fixed_term", true),
        autoRenew = productsJson.optBoolean("auto_renew", false),
        environment = productsJson.optStringOrNull("environment").orEmpty(),
        providerConfigured = productsJson.optBoolean("provider_configured", false),
        products = products,
        entitlement = entitlementJson.toBillingEntitlement(),
    )
}
