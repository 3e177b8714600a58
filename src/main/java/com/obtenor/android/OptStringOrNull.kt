package com.obtenor.android

import org.json.JSONObject

/**
 * The string under key, or null when the key is missing, JSON null or blank.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Same as the extension form, for call sites that pass the object first.
 */
@JvmName("optStringOrNullOf")
fun optStringOrNull(json: JSONObject, key: String): String? = json.optStringOrNull(key)
