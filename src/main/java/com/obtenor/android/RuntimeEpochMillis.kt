package com.obtenor.android

import org.json.JSONObject

/**
 * A timestamp field as epoch milliseconds: a number as is, ISO text parsed, anything else 0.
 */
internal fun JSONObject.runtimeEpochMillis(key: String): Long =
    (opt(key) as? Number)?.toLong()
        ?: parseRuntimeInstant(optStringOrNull(key))?.toEpochMilli()
        ?: 0L
