/*
 * Immutable value holding a provider id, a label and source text together.
 */
package com.obtenor.android

data class WeatherCardProvider(
  val id: String,
  val label: String,
  val sourceText: String,
)
