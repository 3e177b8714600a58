/*
 * Bundles the device's local time, time zone, locale and optional coarse location.
 */
package com.obtenor.android

data class DeviceContext(
    val localTimeIso: String,
    val timeZoneId: String,
    val localeTag: String,
    val coarseLocation: CoarseLocation?,
    val coarseLocationLabel: String?
)
