package com.obtenor.android

import org.json.JSONArray

/**
 * The array's non-blank entries as trimmed strings; a null array gives an empty list.
 */
fun JSONArray?.toStringValues(): List<String> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        if (array.isNull(index)) null else array.optString(index).trim().takeIf { it.isNotEmpty() }
    }
}

/**
 * Same as the extension form, for call sites that pass the array.
 */
@JvmName("toStringValuesOf")
fun toStringValues(array: JSONArray?): List<String> = array.toStringValues()
