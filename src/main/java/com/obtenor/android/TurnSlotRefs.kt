/*
 * Holds four string references, each defaulting so callers may set only some.
 */
package com.obtenor.android

data class TurnSlotRefs(
  val location: String = "",
  val taskId: String = "",
  val intent: String = "",
  val tool: String = "",
)
