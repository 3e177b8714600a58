/*
 * Per-account odds and ends of the runtime server replacement: system messages (GET
 * /system-messages, POST /system-messages/{id}/action), the device sync status (GET /sync/status,
 * which also registers the asking device), navigation clicks (POST /navigation/events: checked,
 * not stored), and
 * feedback (POST /feedback, idempotent per client_submission_id, and POST /feedback/{id}/screenshot,
 * which decodes and checks the image).
 */
package com.obtenor.stub

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_FEEDBACK_CHARS = 4000
private const val MAX_CONTACT_CHARS = 200
private const val MAX_RECENT_CONTEXT = 6
private const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024
private const val MAX_SCREENSHOTS = 3

internal fun StubServer.accountDataEndpoints() {
    route("GET", "/system-messages") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        user.systemMessages.filter { !it.dismissed }.asReversed().forEach { message ->
            items.put(
                JSONObject()
                    .put("id", message.id)
                    .put("type", message.type)
                    .put("title", message.title)
                    .put("body", message.body)
                    .put("action_url", message.actionUrl ?: JSONObject.NULL)
                    .put("action_label", message.actionLabel ?: JSONObject.NULL)
                    .put("is_promotional", false)
                    .put("created_at", message.createdAt.toString())
                    .put("read_at", message.readAt?.toString() ?: JSONObject.NULL)
                    .put("unread", message.readAt == null)
                    .put("dismissed", message.dismissed)
            )
        }
        ok(JSONObject().put("items", items).put("unread_count", user.systemMessages.count { !it.dismissed && it.readAt == null }))
    }

    route("POST", "/system-messages/{id}/action") { call ->
        val user = call.bodyOwner()
        val message = user.systemMessages.firstOrNull { it.id == call.param("id") && !it.dismissed }
            ?: throw ApiError(404, "system_message_not_found")
        when (call.str("action")) {
            "read", "open" -> if (message.readAt == null) message.readAt = call.state.now()
            "dismiss" -> {
                message.dismissed = true
                if (message.readAt == null) message.readAt = call.state.now()
            }
            else -> throw ApiError(400, "invalid_system_message_action")
        }
        ok(JSONObject().put("id", message.id).put("unread", message.readAt == null).put("dismissed", message.dismissed))
    }

    route("GET", "/sync/status") { call ->
        val user = call.scopedOwner()
        val now = call.state.now()
        val deviceId = call.query["device_id"].orEmpty().ifBlank { throw ApiError(400, "device_id_required") }
        user.devices[deviceId] = call.query["device_name"].orEmpty().ifBlank { deviceId } to now
        ok(
            JSONObject()
                .put("sync", JSONObject().put("last_sync_at", now.toString()))
                .put("current_user", JSONObject().put("last_sync_at", now.toString()).put("device_count", user.devices.size))
        )
    }

    route("POST", "/navigation/events") { call ->
        call.requireUser()
        call.requireStr("destination")
        ok()
    }

    route("POST", "/feedback") { call ->
        val user = call.bodyOwner()
        val body = call.body
        val submissionId = call.requireStr("client_submission_id")
        val key = "${user.key}|$submissionId"
        call.state.feedbackBySubmission[key]?.let { return@route ok(feedbackJson(it)) }
        call.requireStr("type", "feedback_type_required")
        val content = call.requireStr("content", "feedback_content_required")
        if (content.length > MAX_FEEDBACK_CHARS) throw ApiError(400, "feedback_content_too_long")
        if (call.str("contact").length > MAX_CONTACT_CHARS) throw ApiError(400, "feedback_contact_too_long")
        if ((body.optJSONArray("recent_context")?.length() ?: 0) > MAX_RECENT_CONTEXT) throw ApiError(400, "recent_context_too_long")
        val feedback = Feedback(call.state.nextId("feedback"), user.key, content, call.state.now())
        call.state.feedback[feedback.id] = feedback
        call.state.feedbackBySubmission[key] = feedback
        if (!user.guest) {
            user.systemMessages += SystemMessage(
                call.state.nextId("sysmsg"), "feedback_received", "已收到你的反馈",
                "反馈编号 ${feedback.id}：「${content.take(30)}」。谢谢你！", call.state.now(),
            )
        }
        ok(feedbackJson(feedback))
    }

    route("POST", "/feedback/{id}/screenshot") { call ->
        val feedback = call.state.feedback[call.param("id")] ?: throw ApiError(404, "feedback_not_found")
        call.bearerToken?.let { token ->
            val user = call.state.userForToken(token) ?: throw ApiError(401, "invalid_token")
            if (feedback.ownerKey != user.key) throw ApiError(403, "scope_mismatch")
        }
        if (feedback.screenshots.size >= MAX_SCREENSHOTS) throw ApiError(409, "screenshot_limit_reached")
        val mime = call.requireStr("mime_type")
        val bytes = try {
            Base64.getDecoder().decode(call.requireStr("image_base64").replace(Regex("\\s"), ""))
        } catch (_: IllegalArgumentException) {
            throw ApiError(400, "invalid_image_base64")
        }
        if (bytes.isEmpty()) throw ApiError(400, "invalid_image_base64")
        if (bytes.size > MAX_SCREENSHOT_BYTES) throw ApiError(413, "screenshot_too_large")
        val detected = when {
            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() -> "image/png"
            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
            bytes.size >= 12 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }
        if (detected == null || detected != mime) throw ApiError(415, "screenshot_type_mismatch")
        feedback.screenshots += call.str("original_name").ifBlank { "screenshot" } to bytes.size
        ok(JSONObject().put("feedback_id", feedback.id).put("screenshot_count", feedback.screenshots.size).put("byte_size", bytes.size))
    }
}

private fun feedbackJson(feedback: Feedback): JSONObject = JSONObject()
    .put("feedback_id", feedback.id)
    .put("created_at", feedback.createdAt.toString())
    .put("screenshot_upload_path", "/feedback/${feedback.id}/screenshot")
