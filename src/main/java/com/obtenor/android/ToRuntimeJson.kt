package com.obtenor.android

import org.json.JSONObject

/**
 * The device context sent under "context": local time, zone, locale and, when known, the coarse
 * location and its label.
 */
internal fun DeviceContext.toRuntimeJson(): JSONObject = JSONObject()
    .put("local_time", localTimeIso)
    .put("timezone", timeZoneId)
    .put("locale", localeTag)
    .apply {
        coarseLocation?.let { location ->
            put(
                "coarse_location",
                JSONObject()
                    .put("lat", location.latitude)
                    .put("lon", location.longitude)
                    .put("provider", location.provider),
            )
        }
        coarseLocationLabel?.let { put("location_label", it) }
    }
