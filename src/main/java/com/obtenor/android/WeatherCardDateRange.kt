/*
 * Immutable value grouping a start, an end and a label string.
 */
package com.obtenor.android

data class WeatherCardDateRange(
  val start: String,
  val end: String,
  val label: String,
)
