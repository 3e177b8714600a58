/*
 * The official avatar catalogue of the runtime server replacement, priced in points from the
 * user's own ledger: GET /engagement/avatars (catalogue with images on the stub's HTTPS image
 * host, owned assets, the active one, the state version and the balance), POST
 * /engagement/avatars/claim (checks the state version, the quote the app confirmed and the
 * balance, then debits the points, records the claim and makes the asset active) and PUT
 * /engagement/avatars/selection (switches to an owned asset or the default "AV-0000"). Both
 * operations are idempotent by request_key and bump the state version when they change it.
 */
package com.obtenor.stub

import org.json.JSONArray
import org.json.JSONObject

/** An official avatar on sale; [image] is filled in when the stub starts. */
class AvatarAsset(val id: String, val titleZh: String, val titleEn: String, val price: Int, val shape: String, val rgb: Int) {
    lateinit var image: AvatarImage
}

/** An avatar claimed with points. */
class AvatarClaim(val redemptionId: String, val assetId: String, val points: Int, val createdAt: java.time.Instant)

internal const val AVATAR_ASSET_VERSION = 1
internal const val AVATAR_OFFER_REVISION = 1
internal const val DEFAULT_AVATAR = "AV-0000"

internal fun avatarCatalog(host: AvatarImageHost): List<AvatarAsset> = listOf(
    AvatarAsset("AV-0001", "晴空", "Clear sky", 10, "circle", 0x3C8CE6),
    AvatarAsset("AV-0002", "森林", "Forest", 20, "square", 0x2E9E5B),
    AvatarAsset("AV-0003", "日落", "Sunset", 30, "diamond", 0xF08A24),
).onEach { it.image = host.add(it.id, it.shape, it.rgb) }

internal fun StubServer.avatarEndpoints() {
    route("GET", "/engagement/avatars") { call ->
        ok(avatarState(call, call.requireUser()))
    }

    route("POST", "/engagement/avatars/claim") { call ->
        val user = call.requireUser()
        avatarOperation(call, user, "claim") { asset ->
            if (asset.id in user.avatarClaims.map { it.assetId }) return@avatarOperation true
            if (call.body.optInt("expected_asset_version", -1) != AVATAR_ASSET_VERSION ||
                call.body.optInt("expected_cost", -1) != asset.price ||
                call.body.optInt("expected_offer_revision", AVATAR_OFFER_REVISION) != AVATAR_OFFER_REVISION
            ) {
                throw ApiError(409, "quote_changed")
            }
            if (user.pointsBalance < asset.price) throw ApiError(409, "balance_insufficient")
            val now = call.state.now()
            user.avatarClaims += AvatarClaim(call.state.nextId("avatar-redemption"), asset.id, asset.price, now)
            user.ledger += LedgerEntry("avatar_claim", "debit", asset.price, now)
            false
        }
    }

    route("PUT", "/engagement/avatars/selection") { call ->
        val user = call.requireUser()
        avatarOperation(call, user, "selection") { asset ->
            if (asset.id != DEFAULT_AVATAR && asset.id !in user.avatarClaims.map { it.assetId }) {
                throw ApiError(409, "avatar_not_owned")
            }
            false
        }
    }
}

/**
 * Runs a claim or selection of the body's asset_id at the body's state_version once per
 * request_key (a replay gets the first reply; the same key for another asset or operation is an
 * idempotency_conflict). [apply] checks and records the operation and says whether the asset was
 * already owned; the asset then becomes active and the state version moves on.
 */
private fun avatarOperation(call: StubCall, user: StubUser, operation: String, apply: (AvatarAsset) -> Boolean): Reply {
    val assetId = call.requireStr("asset_id")
    val requestKey = call.requireStr("request_key")
    user.avatarRequests[requestKey]?.let { (earlier, reply) ->
        if (earlier != "$operation|$assetId") throw ApiError(409, "idempotency_conflict")
        return ok(JSONObject(reply.toString()))
    }
    val asset = call.stub.avatarAssets.firstOrNull { it.id == assetId }
        ?: if (assetId == DEFAULT_AVATAR && operation == "selection") AvatarAsset(DEFAULT_AVATAR, "", "", 0, "", 0)
        else throw ApiError(404, "avatar_not_found")
    if (call.body.optInt("state_version", -1) != user.avatarStateVersion) throw ApiError(409, "state_changed")
    val alreadyOwned = apply(asset)
    user.activeAvatarId = asset.id
    user.avatarStateVersion += 1
    val reply = JSONObject()
        .put("already_owned", alreadyOwned)
        .put("active_asset_id", user.activeAvatarId)
        .put("state_version", user.avatarStateVersion)
    user.avatarRequests[requestKey] = "$operation|$assetId" to reply
    return ok(JSONObject(reply.toString()))
}

private fun avatarState(call: StubCall, user: StubUser): JSONObject {
    val catalog = JSONArray()
    call.stub.avatarAssets.forEach { asset ->
        val image = JSONObject()
            .put("url", call.stub.avatarImages.url(asset.id))
            .put("sha256", asset.image.sha256)
            .put("byte_size", asset.image.bytes.size)
            .put("width", asset.image.size)
            .put("height", asset.image.size)
            .put("mime_type", "image/png")
        catalog.put(
            JSONObject()
                .put("asset_id", asset.id)
                .put("asset_version", AVATAR_ASSET_VERSION)
                .put("title_zh", asset.titleZh)
                .put("title_en", asset.titleEn)
                .put("price_points", asset.price)
                .put("status", "available")
                .put("deliverable", true)
                .put("preview", image)
                .put("display", image)
                .put("effective_cost", asset.price)
                .put("offer_revision", AVATAR_OFFER_REVISION)
        )
    }
    val receipts = JSONArray()
    user.avatarClaims.forEach { receipts.put(JSONObject().put("asset_id", it.assetId).put("redemption_id", it.redemptionId)) }
    return JSONObject()
        .put("catalog", catalog)
        .put("receipts", receipts)
        .put("active_asset_id", user.activeAvatarId)
        .put("state_version", user.avatarStateVersion)
        .put("balance", user.pointsBalance)
        .put("free_claim_available", false)
        .put("features", JSONObject().put("avatar_claim", true).put("redemption", true))
}
