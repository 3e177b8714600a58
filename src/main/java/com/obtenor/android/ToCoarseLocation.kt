package com.obtenor.android

import android.location.Location
import kotlin.math.round

/**
 * The fix reduced to coarse form: latitude and longitude rounded to two decimals (about a
 * kilometre), with the provider that produced it.
 */
fun Location.toCoarseLocation(): CoarseLocation =
    CoarseLocation(
        latitude = round(latitude * 100.0) / 100.0,
        longitude = round(longitude * 100.0) / 100.0,
        provider = provider ?: "unknown",
    )
