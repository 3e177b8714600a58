/*
 * Returns true only for a debug build outside the public store when the current and target strings
 * match one fixed pair.
 */
package com.obtenor.android

internal fun offerMacTestRuntimeSwitch(
  current: String,
  target: String,
  debug: Boolean,
  publicStore: Boolean,
): Boolean {
  if (!debug || publicStore) return false
  return current.trimEnd(*charArrayOf()) == "http://192.168.1.31:3110" &&
    target.trimEnd(*charArrayOf()) == "http://192.168.1.31:1000"
}
