/*
 * Holds one conversation interaction as typed fields alongside its raw JSON text, which toJson and
 * answers reparse on every call. expired, readOnly and canConfirm derive what the UI may do from
 * status, expiry time and save target.
 */
package com.obtenor.android

import java.time.Instant

import org.json.JSONObject

data class ConversationInteractionSnapshot(
    val id: String,
    val version: Int,
    val sessionId: String,
    val status: String,
    val title: String,
    val componentType: String,
    val fields: List<InteractionField>,
    val proposals: List<InteractionProposal>,
    val selectedProposalId: String?,
    val summaryText: String,
    val saveTarget: String?,
    val expiresAt: Instant,
    private val wire: String,
) {
    fun toJson(): JSONObject = JSONObject(wire)

    fun answers(): JSONObject = toJson().optJSONObject("answers") ?: JSONObject()

    /**
     * Expiry is inclusive: an expiresAt equal to now counts as expired even while status is still
     * ready.
     */
    fun expired(now: Instant = Instant.now()): Boolean =
        status == "expired" || !expiresAt.isAfter(now)

    fun readOnly(now: Instant = Instant.now()): Boolean =
        expired(now) || status in setOf("completed", "cancelled", "committing")

    fun canConfirm(): Boolean =
        status == "ready" && componentType == "summary" && !readOnly() &&
            saveTarget in setOf("life_note", "goal", "reminder", "memory_review")
}
