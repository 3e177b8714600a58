/*
 * QR sign-in of the runtime server replacement. The web side (a test or the host, through
 * RuntimeStub.createQrLoginSession or POST /auth/qr-login) opens a session with a nonce and a
 * short verification code; the phone reads it (GET /auth/qr-login/{id}?nonce=) and approves it
 * with its token (POST /auth/qr-login/{id}/approve). The desktop-integration form is served too:
 * POST /integrations/qr-login-confirmations, …/{cid}/status, …/{cid}/approve and
 * GET /local/integration/status.
 */
package com.obtenor.stub

import java.time.Duration
import org.json.JSONObject

private const val QR_SESSION_MINUTES = 5L

/** Opens a QR sign-in session as the web page would. */
internal fun createQrSession(state: StubState, deviceName: String): QrLoginSession {
    val now = state.now()
    val session = QrLoginSession(
        state.nextId("qr"), state.newOpaqueToken("n"), state.newCode().take(4), deviceName, now,
        now.plus(Duration.ofMinutes(QR_SESSION_MINUTES)),
    )
    state.qrSessions[session.sessionId] = session
    return session
}

internal fun StubServer.qrLoginEndpoints() {
    route("POST", "/auth/qr-login") { call ->
        val session = createQrSession(call.state, call.str("device_name").ifBlank { "Web browser" })
        ok(sessionJson(call, session).put("qr_text", session.qrText).put("nonce", session.nonce))
    }

    route("GET", "/auth/qr-login/{id}") { call ->
        val session = findSession(call)
        val body = JSONObject().put("session", sessionJson(call, session)).put("mode", "qr_login_pairing")
        session.approvedBy?.let { body.put("account", JSONObject().put("user_id", it.userId).put("account_name", it.accountName ?: it.userId)) }
        ok(body)
    }

    route("POST", "/auth/qr-login/{id}/approve") { call ->
        val user = call.requireUser()
        val session = findSession(call)
        if (call.str("user_id").isNotEmpty() && call.str("user_id") != user.userId) throw ApiError(403, "scope_mismatch")
        if (call.str("access_token").isNotEmpty() && call.str("access_token") != call.bearerToken) throw ApiError(403, "scope_mismatch")
        when (status(call, session)) {
            "expired" -> throw ApiError(410, "qr_login_expired")
            "approved" -> if (session.approvedBy !== user) throw ApiError(409, "qr_login_already_approved")
        }
        session.status = "approved"
        session.approvedBy = user
        session.approverDeviceName = call.str("approver_device_name").ifBlank { null }
        ok(
            JSONObject()
                .put("session", sessionJson(call, session))
                .put("account", JSONObject().put("account_name", user.accountName ?: user.userId))
                .put("device", JSONObject().put("device_name", session.deviceName))
        )
    }

    route("POST", "/integrations/qr-login-confirmations") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val confirmation = QrConfirmation(
            call.state.nextId("qrc"), user, call.str("session_id"),
            call.str("android_device_name").ifBlank { "Android" }, call.state.now(),
        )
        call.state.qrConfirmations[confirmation.id] = confirmation
        ok(JSONObject().put("confirmation_id", confirmation.id).put("status", confirmation.status))
    }

    route("POST", "/integrations/qr-login-confirmations/{cid}/status") { call ->
        val user = call.bodyOwner()
        val confirmation = findConfirmation(call, user)
        if (confirmation.status == "pending" && call.state.now().isAfter(confirmation.createdAt.plus(Duration.ofMinutes(QR_SESSION_MINUTES)))) {
            confirmation.status = "expired"
        }
        ok(
            JSONObject()
                .put("status", confirmation.status)
                .put("approved", confirmation.status == "phone_approved")
                .put("can_approve", confirmation.status == "pending")
        )
    }

    route("POST", "/integrations/qr-login-confirmations/{cid}/approve") { call ->
        val user = call.bodyOwner()
        val confirmation = findConfirmation(call, user)
        if (confirmation.status != "pending") throw ApiError(409, "confirmation_not_pending")
        confirmation.status = "phone_approved"
        ok(JSONObject().put("status", confirmation.status).put("approved", true))
    }

    route("GET", "/local/integration/status") { call ->
        ok(JSONObject().put("active", call.state.qrConfirmations.values.any { it.status == "phone_approved" }))
    }
}

private fun findSession(call: StubCall): QrLoginSession {
    val session = call.state.qrSessions[call.param("id")] ?: throw ApiError(404, "qr_login_not_found")
    val nonce = call.query["nonce"] ?: call.str("nonce")
    if (nonce != session.nonce) throw ApiError(403, "qr_login_nonce_mismatch")
    return session
}

private fun findConfirmation(call: StubCall, user: StubUser): QrConfirmation {
    val confirmation = call.state.qrConfirmations[call.param("cid")] ?: throw ApiError(404, "confirmation_not_found")
    if (confirmation.user !== user) throw ApiError(403, "scope_mismatch")
    return confirmation
}

private fun status(call: StubCall, session: QrLoginSession): String {
    if (session.status == "pending" && !session.expiresAt.isAfter(call.state.now())) session.status = "expired"
    return session.status
}

private fun sessionJson(call: StubCall, session: QrLoginSession): JSONObject = JSONObject()
    .put("session_id", session.sessionId)
    .put("status", status(call, session))
    .put("expires_at", session.expiresAt.toString())
    .put("request_device_name", session.deviceName)
    .put("verification_code", session.verificationCode)
    .put("device", JSONObject().put("device_name", session.deviceName))
