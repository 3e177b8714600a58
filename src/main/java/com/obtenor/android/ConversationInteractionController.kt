/*
 * Keeps Compose-observable state for a list of pending conversation interactions, the one
 * currently opened, and the outcome of acting on it, all fetched through the injected request
 * function. refresh loads the list, open loads one envelope into selected, and act posts an action
 * with an idempotency key and then refreshes. Each coroutine captures the epoch and the context at
 * launch, and writes state only if both are unchanged, so clear or a context switch makes late
 * responses vanish. busy keeps open and act from overlapping, while refresh runs alongside them
 * and only its newest call may write entries.
 */
package com.obtenor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class ConversationInteractionController(
    private val scope: CoroutineScope,
    private val context: () -> ConversationInteractionContext?,
    private val guardAction: (String) -> Boolean,
    private val request: suspend (
        ConversationInteractionContext,
        String,
        String,
        JSONObject?,
    ) -> InteractionRequestResult,
    private val afterAction: (ConversationInteractionSnapshot) -> Unit,
) {
    /**
     * Holds only unexpired rows whose status is neither completed nor cancelled, one per id.
     */
    var entries by mutableStateOf<List<ConversationInteractionSnapshot>>(emptyList()); private set
    var selected by mutableStateOf<ConversationInteractionEnvelope?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var responseText by mutableStateOf<String?>(null); private set
    val contextKey get() = context()

    /**
     * Only clear bumps this, which invalidates every coroutine stamped with an older value.
     */
    private var epoch = 0L
    /**
     * Each refresh and each act bumps this, so a list response started before a newer refresh or
     * an action is thrown away.
     */
    private var listSequence = 0L
    /**
     * Maps a request signature to its idempotency key, and is emptied whenever the server returns
     * a usable envelope.
     */
    private val retryKeys = linkedMapOf<String, String>()
    /**
     * Holds only the latest open or act coroutine, so clear can cancel it; refresh coroutines are
     * not tracked.
     */
    private var job: Job? = null

    fun clear() {
        // The counters are bumped as well as the job being cancelled, so any response still
        // arriving fails the live and sequence checks.
        epoch += 1; listSequence += 1; job?.cancel(); job = null; entries = emptyList()
        selected = null; error = null; responseText = null; busy = false; retryKeys.clear()
    }
    /**
     * While open or act is in flight this does nothing, so the selection cannot be cleared under a
     * running request.
     */
    fun dismiss() { if (!busy) { selected = null; error = null; responseText = null } }

    private fun live(owner: ConversationInteractionContext, stamp: Long): Boolean =
        stamp == epoch && context() == owner

    /**
     * URLEncoder encodes spaces as "+", which is form encoding, so an id "a b" is rewritten to
     * "a%20b" for the path segment.
     */
    private fun path(id: String): String =
        "/conversation-interactions/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"

    fun refresh() {
        val owner = context() ?: return
        val stamp = epoch
        listSequence += 1
        val sequence = listSequence
        scope.launch {
            try {
                val result = request(owner, "GET", "/conversation-interactions", null)
                if (!live(owner, stamp) || sequence != listSequence) return@launch
                // A missing list endpoint counts as an empty list, not as an error.
                if (result.status == 404) { entries = emptyList(); return@launch }
                if (result.status !in 200..299 || !result.body.optBoolean("ok")) throw IllegalStateException()
                val array = result.body.optJSONArray("interactions") ?: JSONArray()
                entries = (0 until array.length()).mapNotNull { index ->
                    // Rows that cannot be read are skipped instead of failing the whole list.
                    array.optJSONObject(index).toConversationInteractionSnapshot()
                }.filter { !it.expired() && it.status !in setOf("completed", "cancelled") }
                    .distinctBy { it.id }
                // A load error is cleared only when nothing is selected, so an error about the
                // open draft stays visible.
                if (selected == null) error = null
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it.
                throw exception
            } catch (_: Exception) {
                if (live(owner, stamp) && sequence == listSequence) {
                    error = uiText("未能读取待继续事项，请重试。", "Could not load drafts. Please retry.")
                }
            }
        }
    }

    fun open(id: String) {
        val owner = context() ?: return
        if (busy) return
        val stamp = epoch
        busy = true
        error = null
        responseText = null
        job = scope.launch {
            try {
                val result = request(owner, "GET", path(id), null)
                if (!live(owner, stamp)) return@launch
                val envelope = result.body.conversationInteractionEnvelope()
                // The returned envelope must carry the requested id, or the response is treated as
                // a failure.
                if (result.status !in 200..299 || !result.body.optBoolean("ok") ||
                    envelope?.snapshot?.id != id
                ) throw IllegalStateException()
                selected = envelope
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (live(owner, stamp)) {
                    error = uiText("事项不可用，请刷新后重试。", "This draft is unavailable. Refresh and retry.")
                }
            } finally {
                if (live(owner, stamp)) busy = false
            }
        }
    }

    fun act(action: String, answers: JSONObject? = null, proposalId: String? = null) {
        val owner = context() ?: return
        val envelope = selected ?: return
        val snapshot = envelope.snapshot
        if (busy || action !in interactionActions || !envelope.allows(action) ||
            snapshot.readOnly() || !guardAction(action)
        ) return
        // A paused interaction accepts only resume, cancel or direct_answer.
        if (snapshot.status == "paused" && action !in setOf("resume", "cancel", "direct_answer")) return
        if (action == "confirm" && !snapshot.canConfirm()) return

        val body = JSONObject().put("action", action).put("expected_version", snapshot.version)
        answers?.let { body.put("answers", it) }
        proposalId?.let { body.put("proposal_id", it) }
        // The same request reuses its idempotency key until the server answers.
        val signature = "${snapshot.id}:$body"
        val retryKey = retryKeys.getOrPut(signature) { UUID.randomUUID().toString() }
        body.put("idempotency_key", retryKey).put("user_id", owner.account.userId)
        val stamp = epoch
        // This stops an older refresh from overwriting the list while the action is pending.
        listSequence += 1
        busy = true
        error = null
        job = scope.launch {
            try {
                val result = request(owner, "POST", "${path(snapshot.id)}/actions", body)
                if (!live(owner, stamp)) return@launch
                val returned = result.body.conversationInteractionEnvelope()
                // On a version conflict for the same id, the server's newer envelope replaces the
                // selection and the old keys are dropped, since the next attempt will send a new
                // expected_version.
                if (result.status == 409 &&
                    result.body.optString("error") == "interaction_version_conflict" &&
                    returned?.snapshot?.id == snapshot.id
                ) {
                    selected = returned
                    retryKeys.clear()
                    error = uiText(
                        "事项已在其他设备更新，请检查最新内容后重试。",
                        "Updated on another device. Review the latest draft before retrying.",
                    )
                    refresh()
                    return@launch
                }
                if (result.status !in 200..299 || !result.body.optBoolean("ok") ||
                    returned?.snapshot?.id != snapshot.id
                ) throw IllegalStateException()
                val updated = requireNotNull(returned).snapshot
                selected = returned
                retryKeys.clear()
                // An edit that does not lead to a collecting state with fields is reported as an
                // error, and afterAction is skipped.
                if (action == "edit" && (updated.status != "collecting" || updated.fields.isEmpty())) {
                    error = uiText(
                        "服务未返回可编辑字段。可直接在对话中说明修改要求，或刷新后重试。",
                        "The service did not return editable fields. Describe the change in chat, or refresh and retry.",
                    )
                    responseText = null
                    refresh()
                    return@launch
                }
                // A blank value or the text "null" is stored as no response.
                responseText = result.body.optString("responseText").takeUnless { it.isBlank() || it == "null" }
                afterAction(updated)
                refresh()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (live(owner, stamp)) {
                    error = uiText("未能确认操作结果，请重试或刷新。", "Could not confirm the result. Retry or refresh.")
                }
            } finally {
                // busy is released here on every path, but only while this coroutine is still
                // live.
                if (live(owner, stamp)) busy = false
            }
        }
    }
}
