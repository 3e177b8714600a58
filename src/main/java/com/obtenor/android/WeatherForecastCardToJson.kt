package com.obtenor.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the card in the shape toWeatherForecastCard reads, so a stored card loads back equal.
 * Missing numbers are left out rather than written as null.
 */
fun WeatherForecastCard.toJson(): JSONObject =
    JSONObject()
        .put(
            "location",
            JSONObject()
                .put("query", location.query)
                .put("name", location.name)
                .put("country", location.country)
                .put("admin1", location.admin1),
        )
        .put(
            "date_range",
            JSONObject()
                .put("start", dateRange.start)
                .put("end", dateRange.end)
                .put("label", dateRange.label),
        )
        .put(
            "days",
            JSONArray().also { array ->
                days.forEach { day ->
                    array.put(
                        JSONObject()
                            .put("date", day.date)
                            .put("condition", day.condition)
                            .apply { day.temperatureMin?.let { put("temperature_min", it) } }
                            .apply { day.temperatureMax?.let { put("temperature_max", it) } }
                            .apply { day.precipitationProbability?.let { put("precipitation_probability", it) } },
                    )
                }
            },
        )
        .put(
            "provider",
            JSONObject()
                .put("id", provider.id)
                .put("label", provider.label)
                .put("source_text", provider.sourceText),
        )
        .put("generated_at", generatedAt)
