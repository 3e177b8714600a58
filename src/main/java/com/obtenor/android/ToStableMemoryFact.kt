/*
 * Builds one StableMemoryFact from a JSON object and returns null instead of a partial fact when
 * there is no id. Other missing fields default to empty text, null, "other" or false.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * One stable fact, its id read from id or fact_id; null without an id. The sharing state is kept
 * only when it passes toMemoryFactSharingState.
 */
fun toStableMemoryFact(item: JSONObject): StableMemoryFact? {
    // id is tried before fact_id, so an object with both uses id.
    val id = item.optStringOrNull("id") ?: item.optStringOrNull("fact_id") ?: return null
    // value is read first because it also serves as the title when title is absent. With neither
    // key present, both are empty strings.
    val value = item.optStringOrNull("value").orEmpty()
    return StableMemoryFact(
        id = id,
        title = item.optStringOrNull("title") ?: value,
        value = value,
        label = item.optStringOrNull("label").orEmpty(),
        status = item.optStringOrNull("status"),
        classificationStatus = item.optStringOrNull("classification_status"),
        classificationDeadlineAt = item.optStringOrNull("classification_deadline_at"),
        sourceReviewId = item.optStringOrNull("source_review_id"),
        sensitivity = item.optStringOrNull("sensitivity"),
        updatedAt = item.optStringOrNull("updated_at"),
        path = item.optJSONArray("path").toStringValues(),
        factType = item.optStringOrNull("fact_type"),
        conflictGroup = item.optStringOrNull("conflict_group"),
        categoryKey = item.optStringOrNull("category_key") ?: "other",
        isPrivate = item.optBoolean("is_private", false),
        sharing = item.optJSONObject("sharing").toMemoryFactSharingState(),
    )
}
