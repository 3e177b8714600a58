/*
 * Returns a required whole, non-negative number under key and throws otherwise; for example, 2.0
 * gives 2.
 */
package com.obtenor.android

import org.json.JSONObject

internal fun JSONObject.historyCount(key: String): Int {
    val value = get(key)
    require(value is Number && value.toDouble() == value.toInt().toDouble() && value.toInt() >= 0)
    return value.toInt()
}
