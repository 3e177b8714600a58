/*
 * Stand-in for a weather service: no forecast is fetched. A weather question that came with the
 * app's coarse location gets a card computed from those coordinates and the device's local date,
 * so two places get different cards; without a sent location there is no card.
 */
package com.obtenor.stub

import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object WeatherStandIn {
    private val conditions = listOf("sunny", "partly_cloudy", "overcast", "fog", "rain", "snow", "thunderstorm")
    private val question = Regex("weather|天气|下雨|气温|temperature", RegexOption.IGNORE_CASE)

    /** The weather_card for [message], or null when it asks no weather or no location was sent. */
    fun card(message: String, context: JSONObject?, now: Instant): JSONObject? {
        if (!question.containsMatchIn(message)) return null
        val location = context?.optJSONObject("coarse_location") ?: return null
        val lat = location.optDouble("lat")
        val lon = location.optDouble("lon")
        if (lat.isNaN() || lon.isNaN()) return null
        val name = context.optString("location_label").ifBlank { "%.2f, %.2f".format(lat, lon) }
        val start = runCatching { LocalDate.parse(context.optString("local_time").take(10)) }.getOrElse { LocalDate.parse(now.toString().take(10)) }
        val seed = abs((lat * 10).roundToInt() + (lon * 10).roundToInt())
        val days = JSONArray()
        for (offset in 0L until 3L) {
            val low = 24 - (abs(lat) / 3).roundToInt() + offset.toInt()
            days.put(
                JSONObject()
                    .put("date", start.plusDays(offset).toString())
                    .put("condition", conditions[(seed + offset.toInt()) % conditions.size])
                    .put("temperature_min", low)
                    .put("temperature_max", low + 8)
                    .put("precipitation_probability", (seed * 7 + offset * 13) % 100),
            )
        }
        return JSONObject()
            .put("location", JSONObject().put("query", name).put("name", name).put("country", "").put("admin1", ""))
            .put("date_range", JSONObject().put("start", start.toString()).put("end", start.plusDays(2).toString()).put("label", "3 days"))
            .put("provider", JSONObject().put("id", "stand-in").put("label", "Stand-in").put("source_text", "Computed from the shared coarse location; no weather service"))
            .put("days", days)
            .put("generated_at", now.toString())
    }
}
