package com.obtenor.android

import org.json.JSONObject

/** Reads the interaction and its optional ui_view from the message or its metadata; rejects views that do not match the snapshot. */
fun JSONObject.conversationInteractionEnvelope(): ConversationInteractionEnvelope? {
    val metadata = optJSONObject("metadata")
    // A top-level interaction takes precedence over the copy in metadata.
    var source = optJSONObject("interaction")
    if (source == null) source = metadata?.optJSONObject("interaction")
    val snapshot = source.toConversationInteractionSnapshot() ?: return null
    // The ui_view is optional, but one that is present and does not match the snapshot rejects the
    // whole envelope instead of being dropped.
    var rawView = optJSONObject("ui_view") ?: metadata?.optJSONObject("ui_view")
    if (rawView != null && (
            rawView.optString("view_type") != "conversation_interaction" ||
                rawView.optInt("version") != 1 ||
                rawView.optString("entity_kind") != "conversation_interaction" ||
                rawView.optString("entity_id") != snapshot.id ||
                rawView.optJSONArray("actions") == null
        )
    ) return null
    return ConversationInteractionEnvelope(snapshot, rawView?.toString())
}
