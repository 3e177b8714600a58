package com.obtenor.android

import org.json.JSONObject

/**
 * Writes the refs under the keys toTurnSlotRefs reads; blank fields are left out.
 */
fun TurnSlotRefs.toJson(): JSONObject =
    JSONObject().apply {
        if (location.isNotBlank()) put("location", location)
        if (taskId.isNotBlank()) put("task_id", taskId)
        if (intent.isNotBlank()) put("intent", intent)
        if (tool.isNotBlank()) put("tool", tool)
    }
