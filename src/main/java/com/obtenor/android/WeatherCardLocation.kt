/*
 * Immutable value pairing a location query with its name, country and admin1.
 */
package com.obtenor.android

data class WeatherCardLocation(
  val query: String,
  val name: String,
  val country: String,
  val admin1: String,
)
