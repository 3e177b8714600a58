package com.obtenor.android

import org.json.JSONObject

/**
 * Reads a weather card; null when the object is null or lacks location, date_range, provider or
 * any day. Missing numbers in a day stay null.
 */
fun JSONObject?.toWeatherForecastCard(): WeatherForecastCard? {
    val card = this ?: return null
    val location = card.optJSONObject("location") ?: return null
    val dateRange = card.optJSONObject("date_range") ?: return null
    val provider = card.optJSONObject("provider") ?: return null
    val dayArray = card.optJSONArray("days") ?: return null
    val days = (0 until dayArray.length()).mapNotNull { index ->
        val day = dayArray.optJSONObject(index) ?: return@mapNotNull null
        WeatherDayItem(
            date = day.optString("date"),
            condition = day.optString("condition"),
            temperatureMin = day.optDouble("temperature_min").takeUnless { it.isNaN() },
            temperatureMax = day.optDouble("temperature_max").takeUnless { it.isNaN() },
            precipitationProbability = day.optDouble("precipitation_probability").takeUnless { it.isNaN() },
        )
    }
    if (days.isEmpty()) return null
    return WeatherForecastCard(
        location = WeatherCardLocation(
            query = location.optString("query"),
            name = location.optString("name"),
            country = location.optString("country"),
            admin1 = location.optString("admin1"),
        ),
        dateRange = WeatherCardDateRange(
            start = dateRange.optString("start"),
            end = dateRange.optString("end"),
            label = dateRange.optString("label"),
        ),
        days = days,
        provider = WeatherCardProvider(
            id = provider.optString("id"),
            label = provider.optString("label"),
            sourceText = provider.optString("source_text"),
        ),
        generatedAt = card.optString("generated_at"),
    )
}
