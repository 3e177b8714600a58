package com.obtenor.android

import org.json.JSONObject

/**
 * Reads slot_refs; null when absent or when every field is blank.
 */
fun JSONObject?.toTurnSlotRefs(): TurnSlotRefs? {
    val refs = this ?: return null
    return TurnSlotRefs(
        location = refs.optStringOrNull("location").orEmpty(),
        taskId = refs.optStringOrNull("task_id").orEmpty(),
        intent = refs.optStringOrNull("intent").orEmpty(),
        tool = refs.optStringOrNull("tool").orEmpty(),
    ).takeIf { it != TurnSlotRefs() }
}

/**
 * Same as the extension form, for call sites that pass the object.
 */
@JvmName("toTurnSlotRefsOf")
fun toTurnSlotRefs(json: JSONObject?): TurnSlotRefs? = json.toTurnSlotRefs()
