/*
 * Billing stand-in of the runtime server replacement: every account is always unpaid. The plan
 * is "free", purchases are not allowed (creating an order answers 403 purchase_not_allowed after
 * the product is checked), no order ever exists, and restore finds nothing to restore. No payment
 * provider is called. Endpoints: GET /billing/products, GET /entitlements, POST /billing/orders,
 * GET /billing/orders/{id}, POST /billing/orders/{id}/reconcile, POST /billing/restore.
 */
package com.obtenor.stub

import org.json.JSONArray
import org.json.JSONObject

private class Product(val id: String, val title: String, val titleEn: String, val days: Int, val fen: Int)

private val PRODUCTS = listOf(
    Product("plus_monthly", "Plus 月卡", "Plus monthly", 30, 1800),
    Product("plus_yearly", "Plus 年卡", "Plus yearly", 365, 16800),
)

/** Limits of the free plan. */
internal val FREE_PLAN_LIMITS = linkedMapOf("daily_chat_replies" to 50, "memory_facts" to 200, "interest_cards_daily" to 3)

internal fun StubServer.billingEndpoints() {
    route("GET", "/billing/products") { call ->
        call.requireUser()
        val products = JSONArray()
        PRODUCTS.forEach { product ->
            products.put(
                JSONObject()
                    .put("product_id", product.id)
                    .put("title", product.title)
                    .put("title_en", product.titleEn)
                    .put("description", "${product.days} 天 Plus 权益")
                    .put("duration_days", product.days)
                    .put("amount_fen", product.fen)
                    .put("currency", "CNY")
                    .put("price_display", "¥%d.%02d".format(product.fen / 100, product.fen % 100))
            )
        }
        ok(
            JSONObject()
                .put("enabled", false)
                .put("purchase_allowed", false)
                .put("fixed_term", true)
                .put("auto_renew", false)
                .put("environment", "stub")
                .put("provider_configured", false)
                .put("products", products)
        )
    }

    route("GET", "/entitlements") { call ->
        val user = call.requireUser()
        ok(entitlementJson(call, user))
    }

    route("POST", "/billing/orders") { call ->
        call.requireUser()
        val productId = call.requireStr("product_id")
        if (PRODUCTS.none { it.id == productId }) throw ApiError(404, "product_not_found")
        throw ApiError(403, "purchase_not_allowed", JSONObject().put("retryable", false))
    }

    route("GET", "/billing/orders/{id}") { call ->
        call.requireUser()
        throw ApiError(404, "order_not_found")
    }

    route("POST", "/billing/orders/{id}/reconcile") { call ->
        call.requireUser()
        throw ApiError(404, "order_not_found")
    }

    route("POST", "/billing/restore") { call ->
        val user = call.requireUser()
        ok(JSONObject().put("restored", 0).put("entitlement", entitlementJson(call, user)))
    }
}

private fun entitlementJson(call: StubCall, user: StubUser): JSONObject {
    val limits = JSONObject()
    FREE_PLAN_LIMITS.forEach { (key, value) -> limits.put(key, value) }
    return JSONObject()
        .put("plan", "free")
        .put("status", "active")
        .put("starts_at", user.createdAt.toString())
        .put("expires_at", JSONObject.NULL)
        .put("last_verified_at", call.state.now().toString())
        .put("limits", limits)
}
