/*
 * Holds one forecast day; both temperatures and the precipitation probability may be null.
 */
package com.obtenor.android

data class WeatherDayItem(
    val date: String,
    val condition: String,
    val temperatureMin: Double?,
    val temperatureMax: Double?,
    val precipitationProbability: Double?
)
