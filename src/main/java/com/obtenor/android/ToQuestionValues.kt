package com.obtenor.android

import org.json.JSONArray

/**
 * Open questions as text: a string entry as is, an object entry by its question or text field;
 * blank entries are dropped.
 */
fun JSONArray?.toQuestionValues(): List<String> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index)
        val text = if (item != null) {
            item.optStringOrNull("question") ?: item.optStringOrNull("text")
        } else if (array.isNull(index)) null else array.optString(index)
        text?.trim()?.takeIf { it.isNotEmpty() }
    }
}
