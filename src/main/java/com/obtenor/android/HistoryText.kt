/*
 * Returns the required non-blank string under key and throws otherwise.
 */
package com.obtenor.android

import org.json.JSONObject

internal fun JSONObject.historyText(key: String): String {
    val value = get(key)
    require(value is String && value.isNotBlank())
    return value
}
