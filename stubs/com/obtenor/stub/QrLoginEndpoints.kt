/*
 * QR sign-in of the runtime server replacement. The web side (a test or the host, through
 * RuntimeStub.createQrLoginSession) opens a session with a nonce and a short verification code;
 * the phone reads it (GET /auth/qr-login/{id}?nonce=) and approves it with its token
 * (POST /auth/qr-login/{id}/approve).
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
        ok(
            JSONObject()
                .put("session", sessionJson(call, session))
                .put("account", JSONObject().put("account_name", user.accountName ?: user.userId))
                .put("device", JSONObject().put("device_name", session.deviceName))
        )
    }
}

private fun findSession(call: StubCall): QrLoginSession {
    val session = call.state.qrSessions[call.param("id")] ?: throw ApiError(404, "qr_login_not_found")
    val nonce = call.query["nonce"] ?: call.str("nonce")
    if (nonce != session.nonce) throw ApiError(403, "qr_login_nonce_mismatch")
    return session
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
