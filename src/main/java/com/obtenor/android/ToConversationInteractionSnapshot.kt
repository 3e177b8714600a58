package com.obtenor.android

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Values outside these sets reject the snapshot during parsing.
 */
private val interactionStatuses = setOf(
    "collecting", "ready", "paused", "committing", "completed", "cancelled", "expired"
)
private val interactionComponents = setOf(
    "single_choice", "multi_choice", "form", "tabs", "summary"
)
private val interactionFieldTypes = setOf(
    "text", "longtext", "number", "date", "time", "single_choice", "multi_choice"
)

/**
 * Any missing key, wrong type, bad timestamp or failed require throws inside runCatching, so the
 * whole snapshot becomes null and no partial snapshot is returned.
 */
fun JSONObject?.toConversationInteractionSnapshot(): ConversationInteractionSnapshot? = runCatching {
    if (this == null) return null
    fun requiredString(name: String): String =
        getString(name).also { require(it.isNotBlank() && it != "null") }

    val snapshotId = requiredString("id")
    val version = getInt("version")
    // getInt would accept the string "3" or truncate 3.5 to 3, so the raw value must also be a
    // JSON number whose double equals the int. For example, 3.5 reads as 3 and 3.5 and is
    // rejected. Zero and negatives are rejected too.
    require(version > 0 && get("version") is Number && getDouble("version") == version.toDouble())
    val status = requiredString("status")
    require(status in interactionStatuses)
    val component = requiredString("component_type")
    require(component in interactionComponents)

    val fieldArray = getJSONArray("fields")
    // More than 3 fields, or more than 8 options on one field, rejects the snapshot rather than
    // truncating it.
    require(fieldArray.length() <= 3)
    val fields = (0 until fieldArray.length()).map { index ->
        val item = fieldArray.getJSONObject(index)
        val type = item.getString("type")
        require(type in interactionFieldTypes)
        val choiceArray = item.optJSONArray("options") ?: JSONArray()
        require(choiceArray.length() <= 8)
        InteractionField(
            id = item.getString("id"),
            label = item.getString("label"),
            type = type,
            required = item.optBoolean("required"),
            options = (0 until choiceArray.length()).map { choiceIndex ->
                val choice = choiceArray.getJSONObject(choiceIndex)
                InteractionChoice(choice.getString("id"), choice.getString("label"))
            }
        )
    }
    require(fields.all { it.id.isNotBlank() && it.label.isNotBlank() })
    require(fields.all { field ->
        field.options.all { it.id.isNotBlank() && it.label.isNotBlank() }
    })
    // Answers and choices are looked up by id, so option ids must be unique within a field and
    // field ids unique across the snapshot.
    require(fields.all { field -> field.options.map { it.id }.distinct().size == field.options.size })
    // A choice field with no options could never be answered, so it is rejected.
    require(fields.all { field ->
        field.type !in setOf("single_choice", "multi_choice") || field.options.isNotEmpty()
    })
    require(fields.map { it.id }.distinct().size == fields.size)

    val proposalArray = getJSONArray("proposals")
    require(proposalArray.length() <= 3)
    val proposals = (0 until proposalArray.length()).map { index ->
        val item = proposalArray.getJSONObject(index)
        InteractionProposal(
            id = item.getString("id"),
            title = item.getString("title"),
            content = item.getString("content")
        )
    }
    require(proposals.all { it.id.isNotBlank() && it.title.isNotBlank() })
    // Proposal ids must be unique so selection by id is unambiguous. The count is limited to 3.
    require(proposals.map { it.id }.distinct().size == proposals.size)
    // answers must be present as an object even when empty. It is checked here and not stored as a
    // field.
    require(optJSONObject("answers") != null)
    // Parsed only to check that it is a valid ISO-8601 instant. The result is discarded.
    Instant.parse(requiredString("updated_at"))
    val interactionTitle = getString("title")
    // A blank title is allowed only once the interaction has expired.
    require(interactionTitle.isNotBlank() || status == "expired")
    val sessionId = requiredString("session_id")
    // optString gives "" when the key is missing and "null" for a JSON null. Both mean no proposal
    // is selected.
    val selectedProposalId = optString("selected_proposal_id").takeIf { value ->
        value.isNotBlank() && value != "null"
    }
    val summary = optString("summary_text", "")
    val saveTarget = optString("save_target").takeIf { value ->
        value.isNotBlank() && value != "null"
    }
    val expiresAt = Instant.parse(requiredString("expires_at"))
    // The full incoming object is kept, including keys this parser does not read.
    val rawJson = toString()
    ConversationInteractionSnapshot(
        id = snapshotId,
        version = version,
        sessionId = sessionId,
        status = status,
        title = interactionTitle,
        componentType = component,
        fields = fields,
        proposals = proposals,
        selectedProposalId = selectedProposalId,
        summaryText = summary,
        saveTarget = saveTarget,
        expiresAt = expiresAt,
        wire = rawJson
    )
}.getOrNull()
