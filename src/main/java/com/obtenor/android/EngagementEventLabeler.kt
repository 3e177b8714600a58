/*
 * Exposes engagementEventLabel as a function value, so callers can pass the labeler around like
 * any other lambda.
 */
package com.obtenor.android

internal val engagementEventLabeler: (String) -> String = ::engagementEventLabel
