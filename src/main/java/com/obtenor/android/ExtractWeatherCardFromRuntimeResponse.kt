package com.obtenor.android

import org.json.JSONObject

/**
 * The weather card of a /respond reply, read from weather_card at the top level or under metadata.
 */
fun JSONObject.extractWeatherCardFromRuntimeResponse(): WeatherForecastCard? =
    (optJSONObject("weather_card") ?: optJSONObject("metadata")?.optJSONObject("weather_card"))
        .toWeatherForecastCard()

/**
 * Same as the extension form, for call sites that pass the reply.
 */
@JvmName("extractWeatherCardFromRuntimeResponseOf")
fun extractWeatherCardFromRuntimeResponse(json: JSONObject): WeatherForecastCard? =
    json.extractWeatherCardFromRuntimeResponse()
