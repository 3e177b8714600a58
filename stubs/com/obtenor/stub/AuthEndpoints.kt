/*
 * Sign-in stand-in of the runtime server replacement: any phone number or account name is
 * accepted. A phone gets a verification code through StubOutbox (no SMS is sent); confirming it
 * signs in the phone's user, creating it on first use. Account login with an unknown account
 * name creates that account with the given password; a known one must match its stored (salted
 * SHA-256) password. Invite registration accepts any non-blank invite code once, and a user's
 * referral code any number of times. Every sign-in returns a fresh bearer token that names the
 * user afterwards. Endpoints: /auth/sms-code/request, /auth/sms-code/confirm, /auth/account,
 * /auth/invite-register, /consents.
 */
package com.obtenor.stub

import org.json.JSONObject

internal const val CONSENT_VERSION = "2026-10-01"
internal const val PRIVACY_POLICY_VERSION = "privacy-2026-10-26"
private const val MAX_CODE_ATTEMPTS = 5

/** Seconds before another code may be sent to the same target. */
internal const val CODE_RESEND_SECONDS = 60
private const val CODE_TTL_SECONDS = 300L
private val COMMON_PASSWORDS = setOf("12345678", "123456789", "password", "password1", "qwertyui", "11111111", "88888888", "abcdefgh")

internal fun StubServer.authEndpoints() {
    // The path the app's SMS code request is sent to: /auth/sms-code/request {phone, device_id, device_name}.
    route("POST", "/auth/sms-code/request") { call ->
        val phone = normalizePhone(call.str("phone"))
        val user = call.state.userByPhone(phone)
        codeRequested(sendCode(call, "sms", phone, "auth_sms", if (user == null) "registration" else "login"), user)
    }

    route("POST", "/auth/sms-code/confirm") { call ->
        val phone = normalizePhone(call.str("phone"))
        val termsAccepted = call.body.optBoolean("terms_accepted", false)
        signInByPhone(
            call, phone, call.str("code"), termsAccepted,
            deviceId = call.str("device_id"), deviceName = call.str("device_name"),
            consentVersion = call.str("consent_version").ifBlank { CONSENT_VERSION },
            privacyVersion = call.str("privacy_policy_version").ifBlank { PRIVACY_POLICY_VERSION },
        )
    }

    route("POST", "/auth/account") { call ->
        val accountName = call.requireStr("account_name")
        val password = call.body.optString("password", "")
        if (password.isEmpty()) throw ApiError(400, "password_required")
        val state = call.state
        var user = state.userByAccountName(accountName)
        val created = user == null
        if (user == null) {
            // Stand-in: an unknown account is accepted and created with this password.
            checkNewAccount(accountName, password)
            user = createAccount(state, accountName, password)
        } else {
            state.checkPassword(user, password)
        }
        signedIn(call, user, created)
    }

    route("POST", "/auth/invite-register") { call ->
        val accountName = call.requireStr("account_name")
        val password = call.body.optString("password", "")
        val inviteCode = call.str("invite_code")
        if (inviteCode.isEmpty()) throw ApiError(400, "invite_code_required")
        // A user's referral code also works as an invite code, any number of times.
        val referrer = call.state.users.values.firstOrNull { !it.guest && referralCode(it) == inviteCode }
        if (referrer == null && inviteCode in call.state.usedInviteCodes) throw ApiError(400, "invalid_invite_code")
        if (call.state.userByAccountName(accountName) != null) throw ApiError(409, "account_already_exists")
        checkNewAccount(accountName, password)
        val user = createAccount(call.state, accountName, password)
        if (referrer != null) {
            user.referredBy = referrer
            if (referralRewardsThisWeek(call.state, referrer) < REFERRAL_SLOTS) {
                referrer.ledger += LedgerEntry("referral_registration", "credit", REFERRAL_POINTS, call.state.now())
            }
        } else {
            call.state.usedInviteCodes += inviteCode
        }
        signedIn(call, user, created = true)
    }

    route("POST", "/consents") { call ->
        val user = call.requireUser()
        if (call.str("user_id") != user.userId || call.str("memory_scope").ifBlank { user.memoryScope } != user.memoryScope) {
            throw ApiError(403, "scope_mismatch")
        }
        if (call.str("consent_key") != "terms") throw ApiError(400, "unsupported_consent_key")
        val version = call.requireStr("consent_version")
        val privacy = call.body.optJSONObject("consent_payload")?.optString("privacy_policy_version", "").orEmpty()
        recordConsent(call, user, version, privacy.ifBlank { PRIVACY_POLICY_VERSION })
        ok(JSONObject().put("account", accountJson(user)))
    }
}

internal fun normalizePhone(raw: String): String {
    val compact = raw.replace(Regex("[\\s-]"), "")
    if (!Regex("^\\+?[0-9]{6,15}$").matches(compact)) throw ApiError(400, "invalid_phone")
    return compact
}

internal fun maskPhone(phone: String): String =
    if (phone.length <= 7) phone.take(2) + "***" else phone.take(3) + "****" + phone.takeLast(4)

/** Issues a code for [target] through the outbox, refusing a resend inside the resend window. */
internal fun sendCode(call: StubCall, channel: String, target: String, flow: String, purpose: String): PendingCode {
    val state = call.state
    val key = "$flow|$target"
    val now = state.now()
    state.pendingCodes[key]?.let { previous ->
        if (previous.sentAt.plusSeconds(CODE_RESEND_SECONDS.toLong()).isAfter(now)) {
            throw ApiError(429, "verification_code_recently_sent")
        }
    }
    val code = PendingCode(purpose, state.newCode(), now, now.plusSeconds(CODE_TTL_SECONDS))
    state.pendingCodes[key] = code
    call.stub.outbox.send(StubOutbox.Message(channel, target, code.code, purpose, now))
    return code
}

/** Checks [code] against the pending one for [target]; a match consumes it. */
internal fun consumeCode(call: StubCall, flow: String, target: String, code: String) {
    val state = call.state
    val key = "$flow|$target"
    val pending = state.pendingCodes[key] ?: throw ApiError(400, "verification_code_not_found")
    if (!pending.expiresAt.isAfter(state.now())) {
        state.pendingCodes.remove(key)
        throw ApiError(400, "verification_code_expired")
    }
    if (code.trim() != pending.code) {
        pending.attempts += 1
        if (pending.attempts >= MAX_CODE_ATTEMPTS) {
            state.pendingCodes.remove(key)
            throw ApiError(400, "verification_attempts_exceeded")
        }
        throw ApiError(400, "invalid_verification_code")
    }
    state.pendingCodes.remove(key)
}

private fun signInByPhone(
    call: StubCall,
    phone: String,
    code: String,
    termsAccepted: Boolean,
    deviceId: String,
    deviceName: String,
    consentVersion: String,
    privacyVersion: String,
): Reply {
    if (code.isBlank()) throw ApiError(400, "verification_code_required")
    val state = call.state
    val existing = state.userByPhone(phone)
    // A new account needs the terms accepted; checked before the code is consumed.
    if (existing == null && !termsAccepted) throw ApiError(400, "registration_consent_required")
    consumeCode(call, "auth_sms", phone, code)
    val user = existing ?: state.createUser("phone-" + phone.trimStart('+'), "phone-" + phone.trimStart('+')).also {
        it.phone = phone
    }
    if (termsAccepted) recordConsent(call, user, consentVersion, privacyVersion)
    if (deviceId.isNotBlank()) user.devices[deviceId] = deviceName.ifBlank { deviceId } to state.now()
    return signedIn(call, user, created = existing == null, recordDevice = false)
}

private fun checkNewAccount(accountName: String, password: String) {
    if (accountName.length > 64) throw ApiError(400, "account_name_too_long")
    if (accountName.all { it.isDigit() }) throw ApiError(400, "numeric_account_name_not_allowed")
    checkPasswordRules(password, accountName)
}

/** The password rules for a new account or a new password. */
internal fun checkPasswordRules(password: String, accountName: String?) {
    if (password.isEmpty()) throw ApiError(400, "password_required")
    if (password.any { it.isWhitespace() }) throw ApiError(400, "password_contains_whitespace")
    if (password.length < 8) throw ApiError(400, "password_too_short")
    if (accountName != null && password.equals(accountName, ignoreCase = true)) throw ApiError(400, "password_matches_account")
    if (password.lowercase() in COMMON_PASSWORDS) throw ApiError(400, "password_too_common")
}

private fun createAccount(state: StubState, accountName: String, password: String): StubUser {
    if (state.user(accountName, accountName) != null) throw ApiError(409, "account_already_exists")
    val user = state.createUser(accountName, accountName)
    user.accountName = accountName
    state.setPassword(user, password)
    return user
}

private fun recordConsent(call: StubCall, user: StubUser, version: String, privacyVersion: String) {
    user.consentVersion = version
    user.privacyPolicyVersion = privacyVersion
    user.consentedAt = call.state.now()
}

/** Records consent and the device from an account sign-in body, then answers with a new token. */
internal fun signedIn(call: StubCall, user: StubUser, created: Boolean, recordDevice: Boolean = true): Reply {
    val body = call.body
    if (recordDevice) {
        if (body.optBoolean("terms_accepted", false)) {
            recordConsent(
                call, user,
                call.str("consent_version").ifBlank { CONSENT_VERSION },
                call.str("privacy_policy_version").ifBlank { PRIVACY_POLICY_VERSION },
            )
        }
        val deviceId = call.str("device_id")
        if (deviceId.isNotBlank()) user.devices[deviceId] = call.str("device_name").ifBlank { deviceId } to call.state.now()
    }
    val token = call.state.issueToken(user)
    return ok(
        JSONObject()
            .put("created", created)
            .put("account", accountJson(user))
            .put("auth", JSONObject().put("access_token", token).put("token_type", "bearer"))
            .put("access_token", token)
    )
}

/**
 * The account object sign-in and consent calls return. Consent: terms_accepted, consent_version,
 * privacy_policy_version, consented_at, and login_consent_current (true when the recorded versions
 * are the current ones).
 */
internal fun accountJson(user: StubUser): JSONObject {
    val current = user.consentVersion == CONSENT_VERSION && user.privacyPolicyVersion == PRIVACY_POLICY_VERSION
    return JSONObject()
        .put("user_id", user.userId)
        .put("memory_scope", user.memoryScope)
        .put("account_name", user.accountName ?: JSONObject.NULL)
        .put("display_name", user.displayName ?: JSONObject.NULL)
        .put("phone_masked", user.phone?.let(::maskPhone) ?: JSONObject.NULL)
        .put("phone_verified", user.phone != null)
        .put("status", user.status)
        .put("policy_update_required", !current)
        .put("terms_accepted", user.consentVersion != null)
        .put("consent_version", user.consentVersion ?: JSONObject.NULL)
        .put("privacy_policy_version", user.privacyPolicyVersion ?: JSONObject.NULL)
        .put("consented_at", user.consentedAt?.toString() ?: JSONObject.NULL)
        .put("login_consent_current", current)
}
