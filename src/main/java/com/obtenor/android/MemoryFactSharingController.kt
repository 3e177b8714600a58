/*
 * Toggles social sharing for memory facts in the current conversation context and exposes Compose
 * state for in-flight ids, per-fact errors and batch progress. Public entry points first call
 * bind, which clears everything and bumps epoch when the context changes, so results from older
 * jobs are dropped. submit posts the action and applies the server's fact on success or conflict;
 * otherwise it reloads the fact list to learn the real state. revokeBatch disables facts one at a
 * time by joining each submit job. The owner supplies invalidateReads, apply and settled to
 * refresh reads, merge a returned fact and react when work ends.
 */
package com.obtenor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MemoryFactSharingController(
    private val scope: CoroutineScope,
    internal val context: () -> ConversationInteractionContext?,
    private val request: suspend (ConversationInteractionContext, String, String, JSONObject?) -> InteractionRequestResult,
    private val invalidateReads: () -> Unit,
    private val apply: (JSONObject) -> Unit,
    internal val settled: () -> Unit
) {
    /**
     * Ids with a request in flight; submit refuses any id already here, so a fact never has two
     * requests at once.
     */
    var busyIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var errors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var batchBusy by mutableStateOf(false)
        internal set
    /**
     * Generation counter captured by each job; a job touches shared state only while its stamp
     * still matches, so clear() makes every older job inert.
     */
    internal var epoch = 0L
    private val jobs = mutableMapOf<String, Job>()
    private var batchJob: Job? = null
    private var boundOwner: ConversationInteractionContext? = null

    val contextKey: ConversationInteractionContext? get() = context()

    fun bind() {
        val owner = context()
        // Clears only when the context differs from the last one bound, so repeated calls within
        // one conversation keep in-flight work.
        if (owner != boundOwner) { clear(); boundOwner = owner }
    }

    fun clear() {
        epoch += 1
        batchJob?.cancel(); batchJob = null; batchBusy = false
        jobs.values.forEach(Job::cancel); jobs.clear()
        busyIds = emptySet(); errors = emptyMap()
    }

    fun set(factId: String, state: MemoryFactSharingState?, enabled: Boolean): Job? {
        // Single toggles are refused while a batch runs, and null tells the caller nothing
        // started.
        bind(); if (batchBusy) return null
        return submit(factId, state, enabled)
    }

    fun revokeBatch(facts: Map<String, MemoryFactSharingState>) {
        bind(); val owner = context() ?: return
        if (batchBusy || busyIds.isNotEmpty()) return
        // For {"a": enabled, " ": enabled, "b": disabled}, only "a" is targeted.
        val targets = facts.filterKeys { it.isNotBlank() }
            .filterValues(MemoryFactSharingState::enabled)
        if (targets.isEmpty()) return
        val stamp = epoch; batchBusy = true
        batchJob = scope.launch {
            try {
                for ((id, state) in targets) {
                    // Joining each job keeps requests sequential; a clear or context change stops
                    // the loop early.
                    if (stamp != epoch || context() != owner) break
                    submit(id, state, false)?.join()
                }
            } finally {
                // After a clear, batchBusy was already reset there, so a stale batch neither
                // resets it nor calls settled.
                if (stamp == epoch && context() == owner) { batchBusy = false; settled() }
            }
        }
    }

    internal fun submit(factId: String, state: MemoryFactSharingState?, enabled: Boolean): Job? {
        bind(); val owner = context() ?: return null
        if (factId.isBlank() || factId in busyIds || state == null ||
            (enabled && !state.eligible) || state.enabled == enabled) return null
        val stamp = epoch; val action = if (enabled) "social_enable" else "social_disable"
        busyIds = busyIds + factId; errors = errors - factId; invalidateReads()
        var submitted: Job? = null
        submitted = scope.launch {
            try {
                val response = request(owner, "POST", "/memory-facts/action", JSONObject()
                    .put("fact_id", factId).put("action", action)
                    .put("expected_revision", state.revision))
                if (!isLive(stamp, owner)) return@launch
                val actual = actualFact(factId, response.body)
                // A conflict carries the server's current fact; show it and ask the user to review.
                if (response.status == 409 && actual != null) {
                    invalidateReads(); apply(actual)
                    errors = errors + (factId to uiText("此条内容或授权已更新，请核对后再操作。", "Content or permission changed. Review it before trying again."))
                } else if (response.status !in 200..299 || !response.body.optBoolean("ok") ||
                    response.body.optString("action") != action || actual == null ||
                    actual.optJSONObject("sharing")?.toMemoryFactSharingState()?.enabled != enabled) {
                    // A non-2xx status, ok false, a mismatched action, a missing fact or a sharing
                    // state other than the requested one all fall into the reload path.
                    throw IllegalStateException("Check failed.")
                } else { invalidateReads(); apply(actual) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of being treated as a
                // failed action.
                throw error
            } catch (error: Exception) {
                // The action could not be confirmed; reload the fact list to learn the real state.
                if (!isLive(stamp, owner)) return@launch
                val listing = try {
                    request(owner, "GET", "/memory-facts", null)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (failure: Exception) {
                    // A failed reload counts as no listing, which leads to the error message
                    // below.
                    null
                }
                if (!isLive(stamp, owner)) return@launch
                val actual = listing
                    ?.takeIf { it.status in 200..299 && it.body.optBoolean("ok") }
                    ?.body?.optJSONArray("items")
                    ?.let { rows -> (0 until rows.length()).mapNotNull { idx -> rows.optJSONObject(idx) } }
                    ?.find { it.optString("fact_id") == factId && it.optJSONObject("sharing").toMemoryFactSharingState() != null }
                invalidateReads()
                if (actual != null) apply(actual)
                // The error is shown when the fact was not found or its sharing differs from the
                // requested value.
                if (actual == null || actual.optJSONObject("sharing")?.toMemoryFactSharingState()?.enabled != enabled) {
                    errors = errors + (factId to uiText("共享授权未确认保存，原状态已保留，请联网后重试。", "Sharing permission was not confirmed. Your previous state is retained; retry online."))
                }
            } finally {
                // Only a live job cleans up; for stale jobs, clear() has already reset this state.
                if (isLive(stamp, owner)) { busyIds = busyIds - factId; jobs.remove(factId); settled() }
            }
        }
        // If the coroutine finished during launch, its finally already removed the id, so it is
        // not stored again.
        if (submitted.isCompleted) return submitted
        jobs[factId] = submitted
        return submitted
    }

    private fun isLive(stamp: Long, owner: ConversationInteractionContext) = stamp == epoch && context() == owner

    private companion object {
        fun actualFact(expected: String, body: JSONObject) = body.optJSONObject("fact")?.takeIf {
            it.optString("fact_id") == expected && it.optJSONObject("sharing").toMemoryFactSharingState() != null
        }
    }
}
