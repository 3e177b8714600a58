/*
 * Calls a set of account-related HTTP endpoints. Each method builds a JSONObject body or query
 * path and sends it through requestJson. Login, password reset, deletion cancel and QR status send
 * no token; the rest send the account's access token. Each reply becomes a typed result via the
 * parse helpers or the billing converters. Contact changes, bindings and deletion run in two
 * steps: a request call asks the server for a code, and a confirm call sends that code back. Blank
 * memory scopes fall back to personal:default in every body.
 */
package com.obtenor.android

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Account, contact, phone, deletion, QR login and billing operations of the runtime
// client. Each public call runs its network work on the IO dispatcher and hands the
// parsed result back to the caller.
private class RuntimeClient {
    /**
     * Verifies an SMS login code and returns the signed-in identity; no access token is sent
     * because the caller is not yet authenticated, and purpose is fixed to login.
     */
    suspend fun confirmSmsAuthCode(
        baseUrl: String,
        phone: String,
        code: String,
        androidDeviceId: String,
        androidDeviceName: String,
        termsAccepted: Boolean
    ): AccountIdentity = withContext(Dispatchers.IO) {
        // The device id is written under both android_device_id and device_id, so the server sees
        // the same value under either key, and localUserScopeId ties the login to the scope held
        // on this device.
        val body = JSONObject()
            .put("phone", phone.trim())
            .put("code", code.trim())
            .put("purpose", "login")
            .put("user_scope_id", localUserScopeId())
            .put("terms_accepted", termsAccepted)
            .put(
                "device",
                JSONObject()
                    .put("platform", "android")
                    .put("android_device_id", androidDeviceId.trim())
                    .put("device_id", androidDeviceId.trim())
                    .put("device_name", androidDeviceName.trim())
            )
        val json = requestJson("POST", baseUrl, "/auth/sms/verify", body, null)
        parseAccountIdentity(json)
    }

    /**
     * Completes a reset by sending the code and new password under the same email-or-phone key
     * chosen in requestPasswordResetCode.
     */
    suspend fun confirmPasswordReset(baseUrl: String, identifier: String, code: String, newPassword: String): Boolean = withContext(Dispatchers.IO) {
        val trimmed = identifier.trim()
        val body = if (trimmed.contains("@")) JSONObject().put("email", trimmed) else JSONObject().put("phone", trimmed)
        // The new password is sent untrimmed, unlike the code, so leading or trailing spaces stay
        // part of it.
        body.put("code", code.trim()).put("new_password", newPassword)
        requestJson("POST", baseUrl, "/auth/password-reset/confirm", body, null)
        // True is returned once requestJson comes back; the response itself is not read.
        true
    }

    suspend fun confirmContactChangeAuthorization(baseUrl: String, account: AccountIdentity, operation: String, target: String, code: String): ContactChangeAuthorization = withContext(Dispatchers.IO) {
        val endpoint = "/auth/account/contacts/" + operation.lowercase() + "/confirm"
        val key = if (operation.equals("email", ignoreCase = true)) "email" else "phone"
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put(key, target.trim()).put("code", code.trim())
        val response = requestJson("POST", baseUrl, endpoint, body, account.accessToken)
        // A reply without contact_authorization ends in an error, since that value is what
        // requestEmailBinding and requestPhoneBinding take as contactAuthorization; expires_at may
        // be absent and then stays null.
        ContactChangeAuthorization(optStringOrNull(response, "contact_authorization") ?: error("Contact authorization unavailable"), optStringOrNull(response, "expires_at"))
    }

    /**
     * Cancels a pending deletion by signing in again with account name and password, so like login
     * it sends no access token and returns a fresh identity.
     */
    suspend fun cancelAccountDeletion(
        baseUrl: String,
        accountName: String,
        currentPassword: String,
        androidDeviceId: String
    ): AccountIdentity = withContext(Dispatchers.IO) {
        val trimmed = accountName.trim()
        // The device object comes from androidDeviceRegistrationPayload with platform then set to
        // android, rather than being built inline as in confirmSmsAuthCode.
        val payload = JSONObject()
            .apply {
                // The same @ rule as in password reset chooses email or phone as the key for the
                // account name.
                if (trimmed.contains("@")) put("email", trimmed) else put("phone", trimmed)
            }
            .put("current_password", currentPassword)
            .put("user_scope_id", localUserScopeId())
            .put(
                "device",
                androidDeviceRegistrationPayload(androidDeviceId).put("platform", "android")
            )
        parseAccountIdentity(requestJson("POST", baseUrl, "/auth/account/delete/cancel", payload, null))
    }

    /**
     * Creates a checkout order for one product through the Stripe checkout endpoint and converts
     * the reply with toBillingOrderResult.
     */
    suspend fun createBillingOrder(
        baseUrl: String,
        account: AccountIdentity,
        productId: String,
        clientRequestId: String
    ): BillingOrderResult = withContext(Dispatchers.IO) {
        // Quantity is fixed at one and the return URL uses the app's obtenor scheme; productId
        // and clientRequestId are passed through unchanged.
        val body = JSONObject()
            .put("product_id", productId)
            .put("return_url", "obtenor://billing/return")
            .put("quantity", 1)
            .put("client_request_id", clientRequestId)
        toBillingOrderResult(
            requestJson("POST", baseUrl, "/payments/stripe/create-checkout", body, account.accessToken)
        )
    }
}
