package com.obtenor.android

import org.json.JSONObject

/**
 * The companion state's next suggested action: next_suggested_action (or suggested_action) as text,
 * or the title of that object.
 */
fun optSuggestedActionTitle(json: JSONObject): String? {
    val key = listOf("next_suggested_action", "suggested_action").firstOrNull { json.has(it) } ?: return null
    val obj = json.optJSONObject(key)
    return if (obj != null) obj.optStringOrNull("title") else json.optStringOrNull(key)
}
