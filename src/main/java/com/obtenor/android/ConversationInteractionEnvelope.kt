package com.obtenor.android

import org.json.JSONObject

data class ConversationInteractionEnvelope(
    val snapshot: ConversationInteractionSnapshot,
    val viewWire: String? = null,
) {
    /**
     * Mutates and returns the given object; a viewWire that is not valid JSON throws
     * JSONException.
     */
    fun writeTo(json: JSONObject): JSONObject {
        json.put("interaction", snapshot.toJson())
        viewWire?.let { json.put("ui_view", JSONObject(it)) }
        return json
    }

    // Without a view every action is allowed; a view without an action list allows none.
    fun allows(action: String): Boolean {
        val view = viewWire?.let(::JSONObject) ?: return true
        val actions = view.optJSONArray("actions") ?: return false
        return (0 until actions.length()).any { actions.optString(it) == action }
    }
}
