package com.obtenor.android

import org.json.JSONObject

/**
 * Reads slot_refs; null when absent or when every field is blank.
 */
fun toTurnSlotRefs(json: JSONObject?): TurnSlotRefs? {
    val refs = json ?: return null
    return TurnSlotRefs(
        location = refs.optStringOrNull("location").orEmpty(),
        taskId = refs.optStringOrNull("task_id").orEmpty(),
        intent = refs.optStringOrNull("intent").orEmpty(),
        tool = refs.optStringOrNull("tool").orEmpty(),
    ).takeIf { it != TurnSlotRefs() }
}
