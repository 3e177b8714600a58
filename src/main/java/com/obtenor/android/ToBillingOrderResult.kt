/*
 * Turns a billing order reply into a BillingOrderResult. The order and the WeChat Pay parameters
 * are built separately, and each becomes null when its required keys are missing. The entitlement
 * is delegated to toBillingEntitlement. All three flags default to false, so a reply without ok
 * reads as a failure.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * Reads an order reply; order, pay_parameters and entitlement are null when absent or incomplete.
 */
fun JSONObject.toBillingOrderResult(): BillingOrderResult {
    // Only order_id is required. The other text fields become empty strings or stay null, and the
    // early return@let makes the whole order null.
    val order = optJSONObject("order")?.let { item ->
        BillingOrder(
            orderId = item.optStringOrNull("order_id") ?: return@let null,
            productId = item.optStringOrNull("product_id").orEmpty(),
            status = item.optStringOrNull("status").orEmpty(),
            priceDisplay = item.optStringOrNull("price_display").orEmpty(),
            providerState = item.optStringOrNull("provider_state"),
            errorCode = item.optStringOrNull("error_code"),
            paidAt = item.optStringOrNull("paid_at"),
            refundedAt = item.optStringOrNull("refunded_at"),
            updatedAt = item.optStringOrNull("updated_at"),
        )
    }
    // All seven keys are required and are read in camelCase, with package mapped to packageValue.
    // If any one is missing, payParameters is null.
    val payParameters = optJSONObject("pay_parameters")?.let { item ->
        WechatPayParameters(
            appId = item.optStringOrNull("appId") ?: return@let null,
            partnerId = item.optStringOrNull("partnerId") ?: return@let null,
            prepayId = item.optStringOrNull("prepayId") ?: return@let null,
            packageValue = item.optStringOrNull("package") ?: return@let null,
            nonceStr = item.optStringOrNull("nonceStr") ?: return@let null,
            timestamp = item.optStringOrNull("timestamp") ?: return@let null,
            sign = item.optStringOrNull("sign") ?: return@let null,
        )
    }
    return BillingOrderResult(
        ok = optBoolean("ok", false),
        dryRun = optBoolean("dry_run", false),
        requiresReconcile = optBoolean("requires_reconcile", false),
        order = order,
        payParameters = payParameters,
        entitlement = optJSONObject("entitlement")?.toBillingEntitlement(),
    )
}

/**
 * Same as the extension form, for call sites that pass the reply.
 */
@JvmName("toBillingOrderResultOf")
fun toBillingOrderResult(json: JSONObject): BillingOrderResult = json.toBillingOrderResult()
