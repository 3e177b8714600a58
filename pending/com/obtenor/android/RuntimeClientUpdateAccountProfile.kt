/*
 * Adds to RuntimeClient a suspend call that PATCHes the account's profile fields, signed with its
 * access token, and parses the JSON reply into an AccountProfile.
 */
package com.obtenor.android

import org.json.JSONObject

suspend fun RuntimeClient.updateAccountProfile(
    account: AccountIdentity,
    displayName: String?,
    baseUrl: String
): AccountProfile {
    val response = requestJson(
        method = "PATCH",
        baseUrl = baseUrl,
        resourcePath = "/auth/account/profile",
        payload = JSONObject()
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("display_name", displayName)
            .put("platform", "android"),
        accessToken = account.accessToken
    )
    return parseAccountProfile(response)
}
