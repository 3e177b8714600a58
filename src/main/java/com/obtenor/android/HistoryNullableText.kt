/*
 * Reads a key that must exist: JSON null gives null, anything else must be non-blank text.
 */
package com.obtenor.android

import org.json.JSONObject

internal fun JSONObject.historyNullableText(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else historyText(key)
}
