/*
 * Drives a points-redemption flow for one bound account and exposes its progress as
 * Compose-observable state. bind selects the account and restores any unfinished redemption from
 * SharedPreferences; refresh loads the benefit catalog; redeem stores a request body and then
 * sends it; retry resends the stored body unchanged. Each coroutine captures epoch when it starts
 * and drops its result if bind has changed the binding since. While a pending request is stored,
 * new redemptions are blocked and state stays at RETRY_REQUIRED until the server confirms the
 * request or rejects it with a final code.
 */
package com.obtenor.android

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All network access goes through request, which gets the base URL and account captured when the
 * call started rather than the current ones.
 */
class BenefitCommerceController(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val request: suspend (
        baseUrl: String,
        account: AccountIdentity,
        method: String,
        route: String,
        body: JSONObject?
    ) -> JSONObject
) {
    var snapshot by mutableStateOf<BenefitSnapshot?>(null); private set
    var receipt by mutableStateOf<BenefitReceipt?>(null); private set
    var state by mutableStateOf(BenefitCommerceState.IDLE); private set
    var pendingSku by mutableStateOf<String?>(null); private set
    var errorCode by mutableStateOf<String?>(null); private set
    private var owner = ""
    private var base = ""
    private var account: AccountIdentity? = null
    // Bumped on every rebind so results of requests started for an earlier binding are ignored.
    private var epoch = 0L
    /**
     * Scoped per owner so each account keeps its own pending redemption; send captures this value
     * at launch so clearing removes the entry the request was stored under.
     */
    private val pendingKey get() = "benefit.pending.$owner"
    private val busy get() = state == BenefitCommerceState.LOADING || state == BenefitCommerceState.REDEEMING

    fun bind(baseUrl: String, identity: AccountIdentity?) {
        val nextOwner = identity?.let { avatarOwnerKey(baseUrl, it.userId) }.orEmpty()
        // Binding the same base URL and identity again keeps the current state and lets in-flight
        // requests finish; any change invalidates them.
        if (nextOwner == owner && identity == account && base == baseUrl) return
        epoch++; owner = nextOwner; base = baseUrl; account = identity
        snapshot = null; receipt = null; errorCode = null; pendingSku = null
        state = BenefitCommerceState.IDLE
        if (identity == null) return
        // An unreadable stored body sets STORAGE_ERROR, which blocks refresh, redeem and retry
        // until a bind with different arguments resets the state.
        prefs.getString(pendingKey, null)?.let { raw ->
            parsePending(raw)?.also { pendingSku = it.getString("sku"); state = BenefitCommerceState.RETRY_REQUIRED }
                ?: run { state = BenefitCommerceState.STORAGE_ERROR; errorCode = "pending_invalid" }
        }
    }

    fun refresh() {
        val acting = account ?: return
        // A refresh is allowed in RETRY_REQUIRED; it updates the catalog but keeps that state
        // while a pending sku is set.
        if (busy || state == BenefitCommerceState.STORAGE_ERROR) return
        val token = epoch; val platformBase = base
        state = BenefitCommerceState.LOADING; errorCode = null
        scope.launch {
            try {
                val next = BenefitSnapshot.parse(request(platformBase, acting, "GET", "/engagement/benefits", null))
                if (token != epoch) return@launch
                snapshot = next
                // Keeping RETRY_REQUIRED while a sku is pending stops redeem, which needs READY,
                // from starting a second redemption.
                state = if (pendingSku == null) BenefitCommerceState.READY else BenefitCommerceState.RETRY_REQUIRED
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures from a stale binding are ignored, just as stale successes are.
                if (token == epoch) { snapshot = null; errorCode = (error as? AvatarCommerceException)?.code ?: "refresh_failed"
                    state = if (pendingSku == null) BenefitCommerceState.ERROR else BenefitCommerceState.RETRY_REQUIRED }
            } finally {
                // Never leave the controller stuck in LOADING, e.g. after cancellation.
                if (token == epoch && state == BenefitCommerceState.LOADING) {
                    snapshot = null
                    state = if (pendingSku == null) BenefitCommerceState.ERROR else BenefitCommerceState.RETRY_REQUIRED
                }
            }
        }
    }

    fun redeem(quote: BenefitProduct) {
        if (account == null || state != BenefitCommerceState.READY || pendingSku != null) return
        val catalog = snapshot ?: return
        val current = catalog.products.firstOrNull { it.sku == quote.sku }
        // Rejects quotes that no longer match the loaded catalog or cannot be afforded; for
        // example, a balance of 40 against pricePoints 50 returns without changing state.
        if (current != quote || !quote.available || !catalog.redemptionEnabled || quote.remainingPurchases <= 0
            || catalog.balance < quote.pricePoints) return
        val body = JSONObject().put("sku", quote.sku).put("expected_cost", quote.pricePoints)
            .put("expected_config_version", quote.configVersion).put("request_key", UUID.randomUUID().toString())
        // commit writes synchronously before the request is sent, so if the process dies
        // mid-request, bind finds the body and retry reuses the same request_key.
        if (!prefs.edit().putString(pendingKey, body.toString()).commit()) {
            state = BenefitCommerceState.STORAGE_ERROR; errorCode = "pending_write_failed"; return
        }
        pendingSku = quote.sku; send(body)
    }

    fun retry() {
        if (account == null || busy || state == BenefitCommerceState.STORAGE_ERROR) return
        val raw = prefs.getString(pendingKey, null) ?: return
        val pending = parsePending(raw) ?: run {
            state = BenefitCommerceState.STORAGE_ERROR; errorCode = "pending_invalid"; return
        }
        // Resends the stored body exactly, including its original request_key.
        pendingSku = pending.getString("sku"); send(pending)
    }

    private fun send(body: JSONObject) {
        val acting = account ?: return
        val token = epoch; val platformBase = base; val key = pendingKey
        state = BenefitCommerceState.REDEEMING; errorCode = null; receipt = null
        scope.launch {
            try {
                val next = BenefitReceipt.parse(request(platformBase, acting, "POST", "/engagement/benefits/redeem", body))
                // A receipt for a different sku throws here and is handled as an unconfirmed
                // result, so the pending body is kept.
                require(next.sku == body.getString("sku"))
                if (token != epoch) return@launch
                receipt = next; snapshot = null
                // The snapshot was cleared because the balance has changed; REFRESH_REQUIRED
                // signals that refresh should be called.
                if (prefs.edit().remove(key).commit()) { pendingSku = null; state = BenefitCommerceState.REFRESH_REQUIRED }
                else { state = BenefitCommerceState.STORAGE_ERROR; errorCode = "pending_clear_failed" }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == epoch) {
                    // Errors with no AvatarCommerceException code become result_unconfirmed and
                    // leave the request pending for retry.
                    errorCode = (error as? AvatarCommerceException)?.code ?: "result_unconfirmed"
                    snapshot = null
                    // These rejections are final, so the pending request is dropped instead of retried.
                    if (errorCode in setOf("quote_changed", "benefit_not_found", "benefit_unavailable", "purchase_limit_reached", "balance_insufficient")) {
                        if (prefs.edit().remove(key).commit()) { pendingSku = null; state = BenefitCommerceState.REFRESH_REQUIRED }
                        else { state = BenefitCommerceState.STORAGE_ERROR; errorCode = "pending_clear_failed" }
                    } else state = BenefitCommerceState.RETRY_REQUIRED
                }
            } finally {
                // Reached when the coroutine is cancelled before it sets a state; the outcome is
                // unknown, so the request stays pending.
                if (token == epoch && state == BenefitCommerceState.REDEEMING) {
                    snapshot = null; state = BenefitCommerceState.RETRY_REQUIRED; errorCode = "result_unconfirmed"
                }
            }
        }
    }

    /**
     * Missing keys or wrong value types make the JSON getters throw, so any malformed body yields
     * null; a 36-character UUID string passes the request_key pattern.
     */
    private fun parsePending(raw: String) = try { JSONObject(raw).takeIf {
        val sku = it.getString("sku")
        sku.isNotBlank() && it.getInt("expected_cost") >= 0 && it.getInt("expected_config_version") > 0 &&
            Regex("[a-zA-Z0-9:_-]{8,128}").matches(it.getString("request_key"))
    } } catch (error: Throwable) { null }
}
