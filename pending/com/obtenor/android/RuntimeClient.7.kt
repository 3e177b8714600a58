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
     * Posts the terms consent record with a fixed consent_key of terms, nesting the privacy policy
     * version inside consent_payload.
     */
    suspend fun recordTermsConsent(
        baseUrl: String,
        userId: String,
        memoryScope: String,
        accessToken: String,
        termsAccepted: Boolean,
        consentVersion: String,
        privacyPolicyVersion: String,
        platform: String
    ) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("user_id", userId.trim())
            .put("memory_scope", memoryScope.ifBlank { "personal:default" })
            .put("consent_key", "terms")
            .put("consent_version", consentVersion)
            .put("consent_payload", JSONObject().put("privacy_policy_version", privacyPolicyVersion))
            .put("platform", platform)
        requestJson("POST", baseUrl, "/consents", body, accessToken)
        // The returned flag comes from the arguments, not the response body: a blank token gives
        // false, and a non-blank token with termsAccepted true gives true.
        accessToken.isNotBlank() && termsAccepted
    }

    suspend fun requestPasswordResetCode(baseUrl: String, identifier: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val trimmed = identifier.trim()
        val body = if (trimmed.contains("@")) JSONObject().put("email", trimmed) else JSONObject().put("phone", trimmed)
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/password-reset/request", body, null))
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

    suspend fun accountSecurity(baseUrl: String, account: AccountIdentity): AccountSecurityStatus = withContext(Dispatchers.IO) {
        // User id and memory scope travel as query parameters passed through encode, while the
        // access token authenticates the GET.
        val path = "/auth/account/security?user_id=${encode(account.userId)}&memory_scope=${encode(account.memoryScope)}"
        parseAccountSecurity(requestJson("GET", baseUrl, path, null, account.accessToken))
    }

    suspend fun accountProfile(baseUrl: String, account: AccountIdentity): AccountProfile = withContext(Dispatchers.IO) {
        val path = "/auth/account/profile?user_id=${encode(account.userId)}&memory_scope=${encode(account.memoryScope)}"
        parseAccountProfile(requestJson("GET", baseUrl, path, null, account.accessToken))
    }

    /**
     * Sends the trimmed display name with a PUT and returns the profile as the server now reports
     * it, parsed the same way as accountProfile.
     */
    suspend fun updateAccountProfile(baseUrl: String, account: AccountIdentity, displayName: String): AccountProfile = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("display_name", displayName.trim())
        parseAccountProfile(requestJson("PUT", baseUrl, "/auth/account/profile", body, account.accessToken))
    }

    /**
     * The operation string both names the path segment, lowercased, and picks the body key: email
     * in any case sends the target as email, every other value sends it as phone; for example
     * operation Email posts to /auth/account/contacts/email/request.
     */
    suspend fun requestContactChangeAuthorization(baseUrl: String, account: AccountIdentity, operation: String, target: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val endpoint = "/auth/account/contacts/" + operation.lowercase() + "/request"
        val key = if (operation.equals("email", ignoreCase = true)) "email" else "phone"
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put(key, target.trim()).put("purpose", "contact_change")
        parseVerificationCodeRequest(requestJson("POST", baseUrl, endpoint, body, account.accessToken))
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
     * Asks for an email verification code; the contact authorization is always included here,
     * while confirmEmailBinding later sends only the code.
     */
    suspend fun requestEmailBinding(baseUrl: String, account: AccountIdentity, email: String, contactAuthorization: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("email", email.trim()).put("contact_authorization", contactAuthorization.trim())
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/email/bind/request", body, account.accessToken))
    }

    /**
     * Confirms the email code and returns the updated security status, which shows whether the
     * email is now verified.
     */
    suspend fun confirmEmailBinding(baseUrl: String, account: AccountIdentity, email: String, code: String): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("email", email.trim()).put("code", code.trim())
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/email/bind/confirm", body, account.accessToken))
    }

    suspend fun requestPhoneBinding(baseUrl: String, account: AccountIdentity, phone: String, contactAuthorization: String = ""): VerificationCodeRequest = withContext(Dispatchers.IO) {
        // contact_authorization is added only when non-blank, so the default empty argument leaves
        // the key out of the body entirely.
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("phone", phone.trim()).apply { if (contactAuthorization.isNotBlank()) put("contact_authorization", contactAuthorization.trim()) }
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/phone/bind/request", body, account.accessToken))
    }

    /**
     * Confirms the phone code and returns the refreshed security status parsed by
     * parseAccountSecurity.
     */
    suspend fun confirmPhoneBinding(baseUrl: String, account: AccountIdentity, phone: String, code: String): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("phone", phone.trim()).put("code", code.trim())
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/phone/bind/confirm", body, account.accessToken))
    }

    /**
     * Asks for a deletion verification code, the first step before requestAccountDeletion can be
     * confirmed with that code.
     */
    suspend fun requestAccountDeletionCode(baseUrl: String, account: AccountIdentity): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" })
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/delete/request", body, account.accessToken))
    }

    suspend fun requestAccountDeletion(baseUrl: String, account: AccountIdentity, currentPassword: String = "", verificationCode: String = ""): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("user_id", account.userId.trim())
            .put("memory_scope", account.memoryScope.ifBlank { "personal:default" })
            .apply {
                // A non-blank verification code takes precedence and the password is then not sent
                // at all; with both blank, an empty current_password is sent.
                if (verificationCode.isNotBlank()) {
                    put("code", verificationCode.trim())
                } else {
                    put("current_password", currentPassword)
                }
            }
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/delete/confirm", body, account.accessToken))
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
     * Accepts either a wrapper holding a security object or the security fields at top level.
     */
    fun parseAccountSecurity(json: JSONObject): AccountSecurityStatus {
        val security = json.optJSONObject("security") ?: json
        // Missing booleans default to false, masked contacts to empty text and status to active;
        // ai_generation_allowed falls back to phone_verified, so a reply with phone_verified true
        // and no ai_generation_allowed key yields true.
        return AccountSecurityStatus(
            emailConfigured = security.optBoolean("email_configured", false),
            emailVerified = security.optBoolean("email_verified", false),
            emailMasked = optStringOrNull(security, "email_masked").orEmpty(),
            phoneConfigured = security.optBoolean("phone_configured", false),
            phoneVerified = security.optBoolean("phone_verified", false),
            phoneMasked = optStringOrNull(security, "phone_masked").orEmpty(),
            aiGenerationAllowed = security.optBoolean("ai_generation_allowed", security.optBoolean("phone_verified", false)),
            aiGenerationBlockReason = optStringOrNull(security, "ai_generation_block_reason"),
            verificationMethod = optStringOrNull(security, "verification_method"),
            identityVerificationLevel = optStringOrNull(security, "identity_verification_level"),
            passwordConfigured = security.optBoolean("password_configured", false),
            pwRecoveryAvailable = security.optBoolean("password_recovery_available", false),
            status = optStringOrNull(security, "status") ?: "active",
            deletionRequestedAt = optStringOrNull(security, "deletion_requested_at"),
            purgeAfter = optStringOrNull(security, "purge_after")
        )
    }

    /**
     * Reads the profile from an account object when present, otherwise from the top level, with
     * empty text for any missing field.
     */
    fun parseAccountProfile(json: JSONObject): AccountProfile {
        val account = json.optJSONObject("account") ?: json
        return AccountProfile(
            displayName = optStringOrNull(account, "display_name").orEmpty(),
            accountNumber = optStringOrNull(account, "account_number").orEmpty(),
            loginId = optStringOrNull(account, "login_id").orEmpty(),
        )
    }

    /**
     * Checks a QR login session without a token and returns a payload only while it is live:
     * expired or cancelled status, a missing or unparsable expiry, or an expiry not after now all
     * raise an error.
     */
    suspend fun qrLoginStatus(
        baseUrl: String,
        sessionId: String,
        nonce: String
    ): QrLoginPayload = withContext(Dispatchers.IO) {
        val json = requestJson(
            "GET",
            baseUrl,
            "/auth/qr-login/${encode(sessionId)}?nonce=${encode(nonce)}",
            null,
            null
        )
        val session = json.optJSONObject("session") ?: json
        // Status is looked up in the session first, then the top level, and a missing status
        // counts as pending, which passes the checks below.
        val status = optStringOrNull(session, "status") ?: optStringOrNull(json, "status") ?: "pending"
        if (status == "expired") {
            error(uiText("QR code expired. Generate a new one on Web.", "QR code expired. Generate a new one on Web."))
        }
        if (status == "cancelled") {
            error(uiText("QR login was cancelled.", "QR login was cancelled."))
        }
        // A null result from parseRuntimeInstant, whether the field is absent or unreadable, ends
        // the call with an error.
        val expiresAt = parseRuntimeInstant(
            optStringOrNull(session, "expires_at") ?: optStringOrNull(json, "expires_at")
        ) ?: error(uiText("QR payload is missing a valid expiration. Generate a new one.", "QR payload is missing a valid expiration. Generate a new one."))
        // An expiry equal to the current instant already counts as expired, because isAfter is
        // strict.
        if (!expiresAt.isAfter(Instant.now())) {
            error(uiText("QR code expired. Generate a new one on Web.", "QR code expired. Generate a new one on Web."))
        }
        // Fields prefer the session object, then the top level; session id falls back to the
        // argument, nonce is always the caller's, and mode defaults to qr_login_pairing.
        QrLoginPayload(
            sessionId = optStringOrNull(session, "session_id")
                ?: optStringOrNull(json, "session_id")
                ?: sessionId,
            nonce = nonce,
            expiresAt = expiresAt,
            requestDeviceName = optStringOrNull(session, "request_device_name")
                ?: optStringOrNull(session, "device_name"),
            previewCode = optStringOrNull(session, "verification_code")
                ?: optStringOrNull(json, "verification_code"),
            mode = optStringOrNull(json, "mode") ?: "qr_login_pairing"
        )
    }

    /**
     * Fetches the current entitlement and rejects a reply whose plan is missing or blank before
     * converting it with toBillingEntitlement.
     */
    suspend fun profileEntitlement(
        baseUrl: String,
        account: AccountIdentity
    ): BillingEntitlement = withContext(Dispatchers.IO) {
        val json = requestJson("GET", baseUrl, "/entitlements", null, account.accessToken)
        if (optStringOrNull(json, "plan").isNullOrBlank()) {
            error("Entitlement plan unavailable")
        }
        json.toBillingEntitlement()
    }

    suspend fun billingOverview(
        baseUrl: String,
        account: AccountIdentity
    ): BillingOverview = withContext(Dispatchers.IO) {
        // Products and entitlements are fetched one after the other, and the plan check runs only
        // after both requests have returned.
        val productsJson = requestJson("GET", baseUrl, "/billing/products", null, account.accessToken)
        val entitlementJson = requestJson("GET", baseUrl, "/entitlements", null, account.accessToken)
        if (optStringOrNull(entitlementJson, "plan").isNullOrBlank()) {
            error("Entitlement plan unavailable")
        }
        toBillingOverview(productsJson, entitlementJson)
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
