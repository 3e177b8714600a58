/*
 * Holds a latitude, a longitude and the provider name that reported them.
 */
package com.obtenor.android

data class CoarseLocation(
  val latitude: Double,
  val longitude: Double,
  val provider: String,
)
