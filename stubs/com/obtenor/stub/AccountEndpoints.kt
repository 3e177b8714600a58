/*
 * Account management of the runtime server replacement (part of the sign-in stand-in: codes go to
 * StubOutbox, no SMS or e-mail is sent): security status, profile (GET, PUT), password reset
 * (request, confirm, SMS confirm), contact-change authorization for the app's one operation,
 * email_bind (request and confirm; the code goes to the account's phone), e-mail and phone
 * binding (request and confirm), and account deletion (request a code, confirm with the code or
 * the password, cancel by signing in again with the account name and password).
 */
package com.obtenor.stub

import java.time.Duration
import org.json.JSONObject

private const val CONTACT_AUTHORIZATION_MINUTES = 10L
private const val DELETION_GRACE_DAYS = 15L
private const val CONTACT_CHANGE_FLOW = "contact_change:email_bind"
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal fun StubServer.accountEndpoints() {
    route("GET", "/auth/account/security") { call ->
        val user = call.userNamedBy(call.query["user_id"], call.query["memory_scope"])
        ok(JSONObject().put("security", securityJson(user)))
    }

    route("GET", "/auth/account/profile") { call ->
        val user = call.userNamedBy(call.query["user_id"], call.query["memory_scope"])
        ok(JSONObject().put("account", profileJson(user)))
    }

    route("PUT", "/auth/account/profile") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val name = call.str("display_name")
        if (name.length > 32) throw ApiError(400, "display_name_too_long")
        user.displayName = name.ifBlank { null }
        ok(JSONObject().put("account", profileJson(user)))
    }

    route("POST", "/auth/password-reset/request") { call ->
        val (user, channel, target) = userByContact(call, call.str("email"), call.str("phone"))
        codeRequested(sendCode(call, channel, target, "password_reset", "password_reset"), user)
    }

    for (path in listOf("/auth/password-reset/confirm", "/auth/password-reset/sms/confirm")) {
        route("POST", path) { call ->
            val email = call.str("email")
            val phone = call.str("phone")
            val (user, _, target) = if (email.isEmpty() && phone.isEmpty()) {
                // The account-name form: the code went to the account's own phone or e-mail.
                val byName = call.state.userByAccountName(call.requireStr("account_name")) ?: throw ApiError(404, "account_not_found")
                Triple(byName, "", byName.phone ?: byName.email ?: throw ApiError(400, "password_reset_not_available"))
            } else {
                userByContact(call, email, phone)
            }
            val password = call.body.optString("new_password", "")
            if (call.body.has("confirm_password") && call.body.optString("confirm_password") != password) {
                throw ApiError(400, "password_mismatch")
            }
            checkPasswordRules(password, user.accountName)
            consumeCode(call, "password_reset", target, call.requireStr("code", "verification_code_required"))
            call.state.setPassword(user, password)
            ok(JSONObject().put("user_id", user.userId))
        }
    }

    route("POST", "/auth/account/contacts/{op}/request") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        checkContactOperation(call.param("op"))
        val phone = user.phone ?: throw ApiError(400, "verified_phone_required")
        codeRequested(sendCode(call, "sms", phone, CONTACT_CHANGE_FLOW, "contact_change"), user)
    }

    route("POST", "/auth/contact-change/confirm") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        checkContactOperation(call.str("operation"))
        val phone = user.phone ?: throw ApiError(400, "verified_phone_required")
        consumeCode(call, CONTACT_CHANGE_FLOW, phone, call.requireStr("code", "verification_code_required"))
        val token = call.state.newOpaqueToken("cca_")
        val expires = call.state.now().plus(Duration.ofMinutes(CONTACT_AUTHORIZATION_MINUTES))
        call.state.contactAuthorizations[token] = Triple(user, "email", expires)
        ok(
            JSONObject()
                .put("authorization_token", token)
                .put("operation", "email")
                .put("expires_at", expires.toString())
        )
    }

    route("POST", "/auth/account/email/bind/request") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val email = call.str("email").lowercase()
        if (!EMAIL.matches(email)) throw ApiError(400, "invalid_email")
        call.state.userByEmail(email)?.let { if (it !== user) throw ApiError(409, "email_already_bound") }
        if (user.email != null) requireContactAuthorization(call, user, "email")
        codeRequested(sendCode(call, "email", email, "email_bind", "email_bind"), user)
    }

    route("POST", "/auth/account/email/bind/confirm") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val email = call.str("email").lowercase()
        consumeCode(call, "email_bind", email, call.requireStr("code", "verification_code_required"))
        user.email = email
        user.emailVerified = true
        dropContactAuthorizations(call, user, "email")
        ok(JSONObject().put("security", securityJson(user)))
    }

    route("POST", "/auth/account/phone/bind/request") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val phone = normalizePhone(call.str("phone"))
        call.state.userByPhone(phone)?.let { if (it !== user) throw ApiError(409, "phone_already_bound") }
        if (user.phone != null) requireContactAuthorization(call, user, "phone")
        codeRequested(sendCode(call, "sms", phone, "phone_bind", "phone_bind"), user)
    }

    route("POST", "/auth/account/phone/bind/confirm") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val phone = normalizePhone(call.str("phone"))
        consumeCode(call, "phone_bind", phone, call.requireStr("code", "verification_code_required"))
        user.phone = phone
        ok(JSONObject().put("security", securityJson(user)))
    }

    route("POST", "/auth/account/delete/request") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        val (channel, target) = when {
            user.phone != null -> "sms" to user.phone!!
            user.email != null -> "email" to user.email!!
            else -> throw ApiError(400, "verified_phone_required")
        }
        codeRequested(sendCode(call, channel, target, "account_delete", "account_delete"), user)
    }

    route("POST", "/auth/account/delete/confirm") { call ->
        val user = call.userNamedBy(call.str("user_id"), call.str("memory_scope"))
        if (user.status == "deletion_pending") throw ApiError(409, "deletion_already_requested")
        val code = call.str("code")
        if (code.isNotEmpty()) {
            consumeCode(call, "account_delete", user.phone ?: user.email ?: throw ApiError(400, "verification_code_not_found"), code)
        } else {
            val password = call.body.optString("current_password", "")
            if (password.isEmpty()) throw ApiError(400, "password_required")
            call.state.checkPassword(user, password)
        }
        user.status = "deletion_pending"
        user.deletionRequestedAt = call.state.now()
        ok(JSONObject().put("security", securityJson(user)))
    }

    route("POST", "/auth/account/delete/cancel") { call ->
        val user = call.state.userByAccountName(call.requireStr("account_name")) ?: throw ApiError(404, "account_not_found")
        val password = call.body.optString("password", "")
        if (password.isEmpty()) throw ApiError(400, "password_required")
        call.state.checkPassword(user, password)
        if (user.status != "deletion_pending") throw ApiError(409, "deletion_not_requested")
        user.status = "active"
        user.deletionRequestedAt = null
        signedIn(call, user, created = false)
    }
}

/** The token's user, who must be the one [userId]/[memoryScope] name (403 scope_mismatch). */
private fun StubCall.userNamedBy(userId: String?, memoryScope: String?): StubUser {
    val user = requireUser()
    if (userId.isNullOrBlank()) throw ApiError(400, "scope_required")
    val scope = memoryScope?.ifBlank { null }
    if (user.userId != userId.trim() || (scope != null && scope != user.memoryScope)) {
        throw ApiError(403, "scope_mismatch")
    }
    return user
}

private fun userByContact(call: StubCall, email: String, phone: String): Triple<StubUser, String, String> = when {
    email.isNotEmpty() -> {
        val user = call.state.userByEmail(email) ?: throw ApiError(404, "account_not_found")
        Triple(user, "email", user.email!!)
    }
    phone.isNotEmpty() -> {
        val normalized = normalizePhone(phone)
        Triple(call.state.userByPhone(normalized) ?: throw ApiError(404, "account_not_found"), "sms", normalized)
    }
    else -> throw ApiError(400, "contact_required")
}

/** The reply to a code request; [user] is the account the code is for, when there is one yet. */
internal fun codeRequested(code: PendingCode, user: StubUser?): Reply = ok(
    JSONObject()
        .put("value", code.purpose)
        .put("purpose", code.purpose)
        .put("resend_after_seconds", CODE_RESEND_SECONDS)
        .put("expires_at", code.expiresAt.toString())
        .put("user_id", user?.userId)
)

/** The app's one contact operation is "email_bind": an e-mail change, re-verified through the account's phone. */
private fun checkContactOperation(op: String) {
    if (op != "email_bind") throw ApiError(400, "invalid_contact_operation")
}

private fun requireContactAuthorization(call: StubCall, user: StubUser, op: String) {
    val token = call.str("contact_authorization")
    if (token.isEmpty()) throw ApiError(403, "contact_authorization_missing")
    val (owner, operation, expires) = call.state.contactAuthorizations[token] ?: throw ApiError(403, "contact_authorization_invalid")
    if (owner !== user || operation != op) throw ApiError(403, "contact_authorization_invalid")
    if (!expires.isAfter(call.state.now())) throw ApiError(403, "contact_authorization_expired")
}

private fun dropContactAuthorizations(call: StubCall, user: StubUser, op: String) {
    call.state.contactAuthorizations.entries.removeIf { (_, value) -> value.first === user && value.second == op }
}

private fun maskEmail(email: String): String {
    val (name, domain) = email.split('@', limit = 2)
    return name.take(1) + "***@" + domain
}

internal fun securityJson(user: StubUser): JSONObject = JSONObject()
    .put("email_configured", user.email != null)
    .put("email_verified", user.email != null && user.emailVerified)
    .put("email_masked", user.email?.let(::maskEmail) ?: "")
    .put("phone_configured", user.phone != null)
    .put("phone_verified", user.phone != null)
    .put("phone_masked", user.phone?.let(::maskPhone) ?: "")
    .put("ai_generation_allowed", true)
    .put("ai_generation_block_reason", JSONObject.NULL)
    .put("verification_method", if (user.phone != null) "sms" else if (user.email != null) "email" else "password")
    .put("identity_verification_level", if (user.phone != null) "phone_verified" else "basic")
    .put("password_configured", user.passwordHash != null)
    .put("password_recovery_available", user.phone != null || user.email != null)
    .put("status", user.status)
    .put("deletion_requested_at", user.deletionRequestedAt?.toString() ?: JSONObject.NULL)
    .put("purge_after", user.deletionRequestedAt?.plus(Duration.ofDays(DELETION_GRACE_DAYS))?.toString() ?: JSONObject.NULL)

private fun profileJson(user: StubUser): JSONObject = JSONObject()
    .put("display_name", user.displayName ?: "")
    .put("account_number", "ON" + "%08d".format(Math.floorMod(user.userId.hashCode(), 100_000_000)))
    .put("login_id", user.accountName ?: user.phone?.let(::maskPhone) ?: user.userId)
    .put("user_id", user.userId)
    .put("memory_scope", user.memoryScope)
