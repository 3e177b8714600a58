/*
 * Bundles a location, date range, provider and per-day items; generatedAt may be omitted when
 * constructing.
 */
package com.obtenor.android

data class WeatherForecastCard(
    val location: WeatherCardLocation,
    val dateRange: WeatherCardDateRange,
    val days: List<WeatherDayItem>,
    val provider: WeatherCardProvider,
    val generatedAt: String = ""
)
