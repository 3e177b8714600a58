package com.obtenor.android

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shows a runtime timestamp in the device's zone as "yyyy-MM-dd HH:mm"; text that is not an
 * instant is returned as given.
 */
fun formatRuntimeTime(value: String?): String {
    val instant = parseRuntimeInstant(value) ?: return value.orEmpty()
    return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(instant)
}
