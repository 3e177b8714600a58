/*
 * Loads an account's avatar catalog from the server, shows the active avatar image and product
 * previews, and sends selection or claim requests. bind must run first to set the server, identity
 * and per-owner keys; refresh and choose then launch coroutines on the given scope and report
 * through the Compose state properties. A generation counter, epoch, ties each launched job to the
 * binding it started under, so results that arrive after a rebind are dropped. Snapshots, the
 * recent-selection list and any unconfirmed claim or selection are kept in SharedPreferences under
 * keys ending in the owner key, so they survive restarts and bind reloads them.
 */
package com.obtenor.android

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * request is called with base URL, identity, HTTP method, path and optional JSON body and returns
 * the parsed response; applied receives the image path to display and a flag passed through as
 * clearLocal; imageLoad turns an AvatarResource into a path string or null and defaults to the
 * repository's load.
 */
internal class AvatarCommerceController(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val images: AvatarImageRepository,
    private val request: suspend (String, AccountIdentity, String, String, JSONObject?) -> JSONObject,
    private val applied: (String?, Boolean) -> Unit,
    private val imageLoad: suspend (AvatarResource) -> String? = images::load,
) {
    /**
     * The public properties are Compose state with private setters, so the UI observes them while
     * only this class changes them.
     */
    var snapshot by mutableStateOf<AvatarShopSnapshot?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * fresh becomes true only after a successful catalog GET; choose refuses to act while it is
     * false unless an unconfirmed request is pending.
     */
    var fresh by mutableStateOf(false)
        private set
    var previews by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Asset id of a stored, unconfirmed request; bind reloads it from prefs, and it is cleared
     * once the server accepts or definitively rejects the request.
     */
    var pendingAssetId by mutableStateOf<String?>(null)
        private set
    /**
     * Most recent first and without duplicates; written back to prefs each time a selection is
     * recorded.
     */
    var recentlyUsed by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Owner key for the bound base URL and user, or empty when no identity is bound; every
     * per-owner prefs key ends with it.
     */
    private var owner = ""
    private var base = ""
    private var account: AccountIdentity? = null

    // Bumped on every rebind; results from an older generation are discarded.
    private var epoch = 0L
    /**
     * Set when refresh is called while busy; finishRequest then starts at most one more refresh.
     */
    private var refreshPending = false
    private var imageJob: Job? = null
    /**
     * The id and path last passed to applied, so loadImages can keep an image already on screen
     * when a reload fails.
     */
    private var displayedId: String? = null
    private var displayPath: String? = null

    internal val catalogOwnerKey: String
        get() = owner

    private fun recentKey(owner: String) = "avatar.recent.$owner"

    /**
     * Moves id to the front, e.g. recent list [B, A, C] with id A becomes [A, B, C], then persists
     * the list asynchronously with apply.
     */
    private fun recordSelection(id: String) {
        // "AV-0000" is never added to the recent list.
        if (id == "AV-0000") return
        recentlyUsed = listOf(id) + recentlyUsed.filterNot { it == id }
        prefs.edit().putString(recentKey(owner), JSONArray(recentlyUsed).toString()).apply()
    }

    private fun updateDisplay(id: String?, path: String?, clearLocal: Boolean = false) {
        displayedId = id
        displayPath = path
        applied(path, clearLocal)
    }

    fun bind(baseUrl: String, identity: AccountIdentity?) {
        val nextOwner = identity?.let { avatarOwnerKey(baseUrl, it.userId) }.orEmpty()
        // A repeated bind with the same owner key and identity does nothing, keeping state and any
        // running jobs.
        if (nextOwner == owner && account == identity) return
        // When the identity differs but the owner key matches, the image already on screen is left
        // as is below.
        val sameOwner = nextOwner == owner
        // Incrementing epoch and cancelling the image job invalidates every job from the earlier
        // binding before the state is reset.
        epoch++
        imageJob?.cancel()
        refreshPending = false
        owner = nextOwner
        base = baseUrl
        account = identity
        busy = false
        fresh = false
        message = null
        previews = emptyMap()
        snapshot = null
        // Missing or malformed stored JSON falls back to an empty list; blank entries are skipped
        // and duplicates removed.
        recentlyUsed = if (nextOwner.isEmpty()) emptyList() else runCatching {
            val array = JSONArray(prefs.getString(recentKey(nextOwner), "[]"))
            buildList {
                for (index in 0 until array.length()) array.optString(index).takeIf(String::isNotBlank)
                    ?.let(::add)
            }.distinct()
        }.getOrDefault(emptyList())
        // The pending request's asset id survives restarts; a missing or malformed pending entry
        // yields null.
        pendingAssetId =
            if (nextOwner.isBlank()) null else runCatching {
                JSONObject(prefs.getString("avatar.pending.$nextOwner", "")!!).getJSONObject("body")
                    .getString("asset_id")
            }.getOrNull()
        if (nextOwner.isNotBlank()) {
            snapshot =
                runCatching {
                    // A cached snapshot lets the UI show state at once, but fresh stays false so
                    // claims wait for a network refresh; the message is set only when parsing
                    // succeeds.
                    val cached =
                        AvatarShopSnapshot.parse(
                            JSONObject(prefs.getString("avatar.snapshot.$nextOwner", "")!!),
                            baseUrl,
                        )
                    message = uiText("正在更新缓存状态，暂不可领取。", "Refreshing cached state; claiming is unavailable.")
                    cached
                }.getOrNull()
        }
        if (!sameOwner) {
            val currentSnapshot = snapshot
            // The active image comes only from the image cache, without loading, and only if the
            // active product is owned and deliverable; otherwise the display is cleared with a
            // null id and path.
            val (activeId, activePath) =
                currentSnapshot?.let { state ->
                    state.products
                        .firstOrNull { it.id == state.activeId && it.id in state.owned && it.deliverable }
                        ?.display
                        ?.let(images::cachedPath)
                        ?.let { state.activeId to it }
                } ?: (null to null)
            updateDisplay(activeId, activePath, false)
        }
        // Images load here only when a cached snapshot was found; without one they start after the
        // first successful refresh.
        if (snapshot != null) startImages(epoch)
    }

    fun refresh() {
        val current = account ?: return
        // A refresh during another request is queued rather than run in parallel; finishRequest
        // runs it once the current request ends.
        if (busy) {
            refreshPending = true
            fresh = false
            return
        }
        // Base, owner and epoch are captured so the coroutine writes to the binding it started
        // under even if bind runs meanwhile.
        val generation = epoch
        val target = base
        val targetOwner = owner
        busy = true
        fresh = false
        scope.launch {
            var retry = true
            try {
                val object_ =
                    request(
                        target,
                        current,
                        "GET",
                        "/engagement/avatars?schema_version=1&formats=png&pricing=per_asset_v1",
                        null,
                    )
                // A rebind happened while waiting, so the response is dropped; finishRequest also
                // returns early, leaving the new binding's busy flag alone.
                if (generation != epoch) return@launch
                snapshot = AvatarShopSnapshot.parse(object_, target)
                fresh = true
                message = null
                prefs.edit().putString("avatar.snapshot.$targetOwner", object_.toString()).apply()
                startImages(generation)
            } catch (cancelled: CancellationException) {
                retry = false
                throw cancelled
            } catch (error: Exception) {
                if (generation == epoch) {
                    message =
                        if ((error as? AvatarCommerceException)?.status == 404) {
                            uiText(
                                "当前服务尚未支持头像目录，可继续使用私人照片。",
                                "This server does not support the avatar catalog. Personal photos remain available.",
                            )
                        } else {
                            uiText(
                                "头像状态暂不可用，请刷新后重试。",
                                "Avatar state unavailable. Refresh to retry.",
                            )
                        }
                }
            } finally {
                finishRequest(generation, retry)
            }
        }
    }

    /**
     * Runs from each request's finally block; for a stale generation it does nothing, otherwise it
     * clears busy and runs at most one queued refresh.
     */
    private fun finishRequest(
        generation: Long,
        retry: Boolean,
    ) {
        if (generation != epoch) return
        busy = false
        val queued = retry && refreshPending
        refreshPending = false
        if (queued) refresh()
    }

    /**
     * Cancelling the previous loader and clearing previews first keeps previews of an older
     * snapshot from mixing with the new one.
     */
    private fun startImages(generation: Long) {
        imageJob?.cancel()
        previews = emptyMap()
        imageJob = scope.launch { loadImages(generation) }
    }

    /**
     * Loads the active avatar first, then each product preview in order, checking cancellation and
     * the generation after every suspended load.
     */
    private suspend fun loadImages(generation: Long) {
        val current = snapshot ?: return
        val activeProduct =
            current.products.firstOrNull {
                it.id == current.activeId && it.id in current.owned && it.deliverable
            }
        // Any exception from imageLoad becomes a null path.
        val path = activeProduct?.display?.let { runCatching { imageLoad(it) }.getOrNull() }
        coroutineContext.ensureActive()
        if (generation != epoch) return
        // The display changes when an image loaded, when there is no active image, or when another
        // id is on screen; if loading fails for the id already shown, e.g. displayedId and
        // activeId both "AV-12", the existing image stays.
        if (path != null || activeProduct?.display == null || displayedId != current.activeId) {
            updateDisplay(current.activeId.takeIf { path != null }, path, false)
        }
        if (activeProduct?.display != null && path == null) {
            message = uiText(
                "头像图片加载失败，请刷新后重试。",
                "Could not load the avatar image. Refresh to retry.",
            )
        }
        // Each preview is added as soon as it loads, and assigning a new map lets Compose see the
        // change; a failed preview is skipped.
        current.products.forEach { product ->
            val preview = product.preview?.let { runCatching { imageLoad(it) }.getOrNull() }
            coroutineContext.ensureActive()
            if (generation != epoch) return
            preview?.let { previews = previews + (product.id to it) }
        }
    }

    /**
     * For a claim the caller passes the cost, version and offer revision it showed the user;
     * selecting an owned asset or "AV-0000" needs none of them.
     */
    fun choose(
        id: String,
        confirmedCost: Int? = null,
        confirmedVersion: Int? = null,
        confirmedRevision: Int? = null,
    ) {
        val current = account ?: return
        val state = snapshot ?: return
        // Choosing needs a fresh snapshot, except when a pending request exists and is replayed
        // from cached state.
        if (busy || (!fresh && pendingAssetId == null)) return
        // "AV-0000" and owned ids are selections sent with PUT; any other id is a claim sent with
        // POST.
        val selection = id == "AV-0000" || id in state.owned
        val product = state.products.firstOrNull { it.id == id }
        val generation = epoch
        val target = base
        val targetOwner = owner
        // An unconfirmed request is persisted so it can be replayed with the same request key.
        val pendingKey = "avatar.pending.$targetOwner"
        val pending =
            runCatching { JSONObject(prefs.getString(pendingKey, "")!!) }.getOrNull()
        // While a request is unconfirmed only the same asset id may be chosen, so the stored
        // request is replayed instead of a new one.
        if (pending != null && pending.optJSONObject("body")?.optString("asset_id") != id) {
            message = uiText(
                "上次操作结果尚未确认，请先重试原头像。",
                "Retry the previous avatar before choosing another.",
            )
            return
        }
        // With no pending request, ids other than "AV-0000" must be in the catalog and
        // state.unavailable must return null for them.
        if (pending == null && id != "AV-0000" && (product == null || state.unavailable(product) != null)) {
            return
        }
        if (pending == null && !selection && product != null) {
            // Example: the user confirmed cost 50 but the snapshot now prices the product at 60,
            // so the claim is refused until the user confirms again.
            if (confirmedCost != state.cost(product) ||
                confirmedVersion != product.version ||
                confirmedRevision != product.offerRevision
            ) {
                message = uiText(
                    "条件已变化，请刷新后重新确认。",
                    "Conditions changed. Refresh and confirm again.",
                )
                return
            }
        }
        // A replay reuses the stored method, path and body, including its request_key, so the
        // server receives the same request again.
        val method = pending?.optString("method") ?: if (selection) "PUT" else "POST"
        val path = pending?.optString("path") ?: if (selection) {
            "/engagement/avatars/selection"
        } else {
            "/engagement/avatars/claim"
        }
        val body = pending?.getJSONObject("body") ?: JSONObject()
            .put("asset_id", id)
            .put("state_version", state.version)
            .put("request_key", UUID.randomUUID().toString())
            .also {
                if (!selection) {
                    it.put("expected_asset_version", product!!.version)
                    it.put("expected_cost", state.cost(product))
                    product.offerRevision?.let { revision -> it.put("expected_offer_revision", revision) }
                }
            }
        // The request is stored with a synchronous commit before anything is sent; if that write
        // fails the operation does not start.
        if (!prefs.edit().putString(
                pendingKey,
                JSONObject().put("method", method).put("path", path).put("body", body).toString(),
            ).commit()
        ) {
            message = uiText("无法保存重试状态，请稍后重试。", "Unable to persist request state.")
            return
        }
        busy = true
        // The image loader stops while the operation runs; startImages restarts it after a
        // successful refresh.
        imageJob?.cancel()
        pendingAssetId = id
        scope.launch {
            var selectionCommitted = false
            var retry = true
            try {
                val response = request(target, current, method, path, body)
                // A response without ok true throws, which reaches the generic branch below and
                // keeps the pending request for retry.
                if (!response.optBoolean("ok")) error("avatar_operation_failed")
                if (generation == epoch) {
                    val wasOwnedResult = response.optBoolean("already_owned")
                    val activeFromResult = response.optString("active_asset_id")
                    val versionFromResult = response.optInt("state_version", -1)
                    val requestedVersion = body.getInt("state_version")
                    // The result counts as authoritative only when it has both a non-blank active
                    // id and a state_version, since optInt returns -1 when the field is absent.
                    val resultAuthoritative = activeFromResult.isNotBlank() && versionFromResult >= 0
                    // Example: requested state_version 7, result active id equal to id and version
                    // 8, not already owned, so the choice is recorded as recent.
                    if (!wasOwnedResult &&
                        activeFromResult == id &&
                        versionFromResult > requestedVersion
                    ) {
                        recordSelection(id)
                    }
                    // The server accepted the request, so the pending entry is removed before the
                    // follow-up GET; a failure of that GET then reports an accepted change.
                    prefs.edit().remove(pendingKey).commit()
                    pendingAssetId = null
                    selectionCommitted = true
                    fresh = false
                    val refreshed =
                        request(
                            target,
                            current,
                            "GET",
                            "/engagement/avatars?schema_version=1&formats=png&pricing=per_asset_v1",
                            null,
                        )
                    if (generation == epoch) {
                        val nextSnapshot = AvatarShopSnapshot.parse(refreshed, target)
                        snapshot = nextSnapshot
                        if (nextSnapshot.activeId == id) {
                            // Fall back to the refreshed snapshot when the result itself carried no state.
                            if (!wasOwnedResult && !resultAuthoritative && nextSnapshot.version > requestedVersion) {
                                recordSelection(id)
                            }
                            // For "AV-0000" the display is cleared; otherwise the current path is
                            // applied again with clearLocal set.
                            if (id == "AV-0000") {
                                updateDisplay(null, null, true)
                            } else {
                                applied(displayPath, true)
                            }
                        }
                        fresh = true
                        prefs.edit().putString("avatar.snapshot.$targetOwner", refreshed.toString()).apply()
                        // If the refreshed active id is not the chosen one, the user is told the
                        // switch did not take effect.
                        message =
                            if (nextSnapshot.activeId == id) {
                                uiText("头像已更新。", "Avatar updated.")
                            } else {
                                uiText(
                                    "当前头像未切换，请在已拥有的形象中重新选择。",
                                    "The active avatar did not change. Choose it again from your owned appearances.",
                                )
                            }
                        startImages(generation)
                    }
                }
            } catch (cancelled: CancellationException) {
                retry = false
                throw cancelled
            } catch (error: Exception) {
                if (generation == epoch) {
                    val code = (error as? AvatarCommerceException)?.code.orEmpty()
                    // The change was accepted but the follow-up GET failed, so only freshness is
                    // lost; the pending entry is already gone.
                    if (selectionCommitted) {
                        fresh = false
                        message = uiText(
                            "头像已更新，但状态刷新失败，请重试刷新。",
                            "Avatar updated, but refresh failed. Please refresh again.",
                        )
                    } else if (code in setOf(
                            "state_changed",
                            "quote_changed",
                            "asset_unavailable",
                            "balance_insufficient",
                            "idempotency_conflict",
                            "avatar_not_owned",
                            "avatar_not_found",
                            "avatar_claim_unavailable",
                            "redemption_unavailable",
                        )
                    ) {
                        prefs.edit().remove(pendingKey).commit()
                        pendingAssetId = null
                        fresh = false
                        message = uiText(
                            "条件已变化，请刷新后重新确认。",
                            "Conditions changed. Refresh and confirm again.",
                        )
                    } else {
                        // Any other failure leaves the pending request stored, so retrying the
                        // same avatar resends the same request key without acquiring twice.
                        message = uiText(
                            "尚未确认操作结果，请重试同一头像；不会重复领取。",
                            "Result unconfirmed. Retry the same avatar without duplicate acquisition.",
                        )
                    }
                }
            } finally {
                // busy is cleared only for the current generation, and a queued refresh runs
                // unless the job was cancelled.
                finishRequest(generation, retry)
            }
        }
    }
}
