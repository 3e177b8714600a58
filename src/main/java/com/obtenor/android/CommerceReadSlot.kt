/*
 * Holds one Compose-observable result of a GET request, tied to a bound base URL and account. bind
 * resets the slot only when the pair changes. clear and load both bump an epoch and cancel the
 * running job. The launched coroutine writes value and state only while its captured epoch is
 * still current, so a stale or cancelled request can't overwrite newer state.
 */
package com.obtenor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class CommerceReadSlot<T>(
    private val scope: CoroutineScope,
    private val request: suspend (
        String, AccountIdentity, String, String, JSONObject?
    ) -> JSONObject
) {
    /**
     * value is non-null only after a successful load. clear, load and failures all reset it to
     * null.
     */
    var value by mutableStateOf<T?>(null)
        private set
    var state by mutableStateOf(CommerceReadState.SIGNED_OUT)
        private set

    private var base = ""
    private var account: AccountIdentity? = null
    /**
     * Each clear and load increments this counter. A coroutine publishes its result only if the
     * counter still matches the number it captured.
     */
    private var epoch = 0L
    private var job: Job? = null

    fun bind(baseUrl: String, identity: AccountIdentity?) {
        // Trailing slashes and surrounding whitespace don't count as a change of base.
        val normalized = baseUrl.trim().trimEnd('/')
        // Binding the same pair again keeps any loaded value.
        if (normalized == base && identity == account) {
            return
        }
        // clear runs while the old account is still set. The state it computes is then replaced
        // below.
        clear()
        base = normalized
        account = identity
        state = if (identity == null) {
            CommerceReadState.SIGNED_OUT
        } else {
            CommerceReadState.IDLE
        }
    }

    fun clear() {
        epoch += 1L
        job?.cancel()
        job = null
        value = null
        state = if (account == null) {
            CommerceReadState.SIGNED_OUT
        } else {
            CommerceReadState.IDLE
        }
    }

    fun load(
        path: String,
        parse: (JSONObject, AccountIdentity, String) -> T
    ) {
        // With no account the call does nothing, and state stays SIGNED_OUT.
        val identity = account ?: return
        // The base is captured so that a later bind can't change the URL of a request already in
        // flight. parse receives this captured base.
        val requestedBase = base
        epoch += 1L
        val requestEpoch = epoch
        job?.cancel()
        value = null
        state = CommerceReadState.LOADING
        job = scope.launch {
            try {
                val root = request(
                    requestedBase,
                    identity,
                    "GET",
                    path,
                    null
                )
                // A superseded response is dropped before it is parsed.
                if (requestEpoch != epoch) return@launch
                // A response with ok false throws and ends in ERROR.
                require(root.getBoolean("ok"))
                val parsed = parse(
                    root,
                    identity,
                    requestedBase
                )
                if (requestEpoch == epoch) {
                    value = parsed
                    state = CommerceReadState.READY
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops. Whoever cancelled it has
                // already bumped the epoch and set the state.
                throw e
            } catch (_: Exception) {
                if (requestEpoch == epoch) {
                    value = null
                    state = CommerceReadState.ERROR
                }
            } finally {
                // A current request must never be left in the loading state.
                if (requestEpoch == epoch && state == CommerceReadState.LOADING) {
                    state = CommerceReadState.ERROR
                }
            }
        }
    }
}
