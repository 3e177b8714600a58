/*
 * Creates a billing order by posting the product id and client request id with the account's
 * access token, then turns the JSON reply into a BillingOrderResult through toBillingOrderResult.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun createBillingOrder(
    productId: String,
    clientRequestId: String,
    client: RuntimeClient,
    baseUrl: String,
    account: AccountIdentity,
): BillingOrderResult = JSONObject()
    .put("product_id", productId)
    .put("client_request_id", clientRequestId)
    .let {
        client.requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/billing/orders",
            body = it,
            accessToken = account.accessToken,
        )
    }.toBillingOrderResult()
