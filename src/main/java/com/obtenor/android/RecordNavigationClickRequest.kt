/*
 * Records that a navigation destination was opened, sending its key with the account's token; the
 * server reply is ignored.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.recordNavigationClickRequest(
    account: AccountIdentity,
    target: NavigationDestination,
    baseUrl: String,
) {
    val body = JSONObject()
        .put("destination", target.key)
        .put("result", "opened")
    requestJson("POST", baseUrl, "/navigation/events", body, account.accessToken)
}
