package com.obtenor.android

import org.json.JSONArray

/**
 * Draft model entries as text: a string entry as is, an object entry by its text, value, fact_text
 * or summary field; blank entries are dropped.
 */
fun JSONArray?.toReviewValues(): List<String> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index)
        val text = if (item != null) {
            item.optStringOrNull("text") ?: item.optStringOrNull("value")
                ?: item.optStringOrNull("fact_text") ?: item.optStringOrNull("summary")
        } else if (array.isNull(index)) null else array.optString(index)
        text?.trim()?.takeIf { it.isNotEmpty() }
    }
}
