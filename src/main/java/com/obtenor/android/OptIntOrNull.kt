package com.obtenor.android

import org.json.JSONObject

/**
 * The number under key as an Int, or null when the key is missing, JSON null or not a number.
 */
fun JSONObject.optIntOrNull(key: String): Int? =
    if (isNull(key)) null else (opt(key) as? Number)?.toInt() ?: optString(key).trim().toIntOrNull()
