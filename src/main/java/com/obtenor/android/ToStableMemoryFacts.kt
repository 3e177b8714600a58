package com.obtenor.android

import org.json.JSONArray

/**
 * The facts that toStableMemoryFact accepts, in reply order.
 */
fun JSONArray?.toStableMemoryFacts(): List<StableMemoryFact> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let(::toStableMemoryFact)
    }
}
