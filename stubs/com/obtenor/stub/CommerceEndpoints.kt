/*
 * Points commerce of the runtime server replacement, computed from the points ledger: benefits
 * redeemed with points (GET /engagement/benefits, POST /engagement/benefits/redeem with cost and
 * config-version checks, per-period limits and request_key idempotency), the history export and
 * receipts (GET /engagement/export, GET /engagement/receipts/{id}), the referral code
 * (GET /engagement/referral; a referral code used as an invite code counts as a registration and
 * credits the referrer, up to REFERRAL_SLOTS a week) and the companion name profile
 * (GET /pet-profile). The avatar catalogue is in AvatarEndpoints; its claims show in the export
 * and the receipts here.
 */
package com.obtenor.stub

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

private class BenefitSku(
    val sku: String,
    val kind: String,
    val titleZh: String,
    val titleEn: String,
    val price: Int,
    val quantity: Int,
    val validityDays: Int,
    val period: String,
    val periodLimit: Int,
)

private const val BENEFIT_CONFIG_VERSION = 1
private val BENEFITS = listOf(
    BenefitSku("extra_chat_replies_20", "chat", "额外 20 次对话", "20 extra replies", 30, 20, 7, "week", 2),
    BenefitSku("extra_interest_cards_3", "card", "额外 3 张兴趣卡片", "3 extra interest cards", 10, 3, 1, "day", 1),
)
internal const val REFERRAL_POINTS = 10

/** Referral registrations credited per ISO week; later ones that week earn nothing. */
internal const val REFERRAL_SLOTS = 10

/** The user's referral code: stable, derived from the user id. */
internal fun referralCode(user: StubUser): String =
    "R" + Integer.toUnsignedString(user.key.hashCode(), 36).uppercase()

/** Referral registrations credited to [user] this ISO week. */
internal fun referralRewardsThisWeek(state: StubState, user: StubUser): Int {
    val start = weekStart(state.today())
    return user.ledger.count { it.eventType == "referral_registration" && !day(it.createdAt).isBefore(start) }
}

internal fun StubServer.commerceEndpoints() {
    route("GET", "/pet-profile") { call ->
        val user = call.requireUser()
        ok(
            JSONObject().put(
                "profile",
                JSONObject()
                    .put("companion_name", JSONObject().put("value", user.naming.companionName).put("safety_status", "approved"))
                    .put("preferred_name", user.naming.preferredName)
            )
        )
    }

    route("GET", "/engagement/benefits") { call ->
        val user = call.requireUser()
        val catalog = JSONArray()
        BENEFITS.forEach { sku ->
            val remaining = (sku.periodLimit - purchasesInPeriod(call, user, sku)).coerceAtLeast(0)
            catalog.put(
                JSONObject()
                    .put("sku", sku.sku)
                    .put("kind", sku.kind)
                    .put("title_zh", sku.titleZh)
                    .put("title_en", sku.titleEn)
                    .put("price_points", sku.price)
                    .put("quantity", sku.quantity)
                    .put("validity_days", sku.validityDays)
                    .put("period", sku.period)
                    .put("period_limit", sku.periodLimit)
                    .put("remaining_purchases", remaining)
                    .put("config_version", BENEFIT_CONFIG_VERSION)
                    .put("available", remaining > 0 && user.pointsBalance >= sku.price)
            )
        }
        val lots = JSONArray()
        user.benefitReceipts.forEach { lots.put(lotJson(call, user, it, withAccount = false)) }
        ok(
            JSONObject()
                .put("balance", user.pointsBalance)
                .put("catalog", catalog)
                .put("lots", lots)
                .put("features", JSONObject().put("redemption", true).put("avatar_claim", true))
                .put("wallet_status", JSONObject().put("status", "active"))
        )
    }

    route("POST", "/engagement/benefits/redeem") { call ->
        val user = call.requireUser()
        val skuId = call.requireStr("sku")
        val requestKey = call.requireStr("request_key")
        user.benefitReceipts.firstOrNull { it.requestKey == requestKey }?.let { earlier ->
            if (earlier.sku != skuId) throw ApiError(409, "idempotency_conflict")
            return@route ok(receiptReply(user, earlier))
        }
        val sku = BENEFITS.firstOrNull { it.sku == skuId } ?: throw ApiError(404, "benefit_not_found")
        if (call.body.optInt("expected_cost", -1) != sku.price ||
            call.body.optInt("expected_config_version", -1) != BENEFIT_CONFIG_VERSION
        ) {
            throw ApiError(409, "quote_changed")
        }
        if (purchasesInPeriod(call, user, sku) >= sku.periodLimit) throw ApiError(409, "purchase_limit_reached")
        if (user.pointsBalance < sku.price) throw ApiError(409, "balance_insufficient")
        val now = call.state.now()
        val receipt = BenefitReceipt(
            call.state.nextId("receipt"), call.state.nextId("lot"), sku.sku, sku.kind, sku.quantity, sku.price,
            requestKey, now, now.plus(Duration.ofDays(sku.validityDays.toLong())),
        )
        user.benefitReceipts += receipt
        user.ledger += LedgerEntry("benefit_redeem", "debit", sku.price, now)
        ok(receiptReply(user, receipt))
    }

    route("GET", "/engagement/export") { call ->
        val user = call.requireUser()
        val lots = JSONArray()
        val benefits = JSONArray()
        user.benefitReceipts.forEach { receipt ->
            lots.put(lotJson(call, user, receipt, withAccount = true))
            benefits.put(benefitReceiptJson(receipt).put("account_id", user.userId))
        }
        val avatars = JSONArray()
        user.avatarClaims.forEach { avatars.put(avatarClaimJson(it).put("account_id", user.userId)) }
        ok(
            JSONObject()
                .put("export_version", 1)
                .put("exported_at", call.state.now().toString())
                .put("benefit_lots", lots)
                .put("avatars", avatars)
                .put("benefits", benefits)
        )
    }

    route("GET", "/engagement/receipts/{id}") { call ->
        val user = call.requireUser()
        user.avatarClaims.firstOrNull { it.redemptionId == call.param("id") }?.let { claim ->
            return@route ok(avatarClaimJson(claim).put("receipt_id", claim.redemptionId).put("sku", JSONObject.NULL))
        }
        val receipt = user.benefitReceipts.firstOrNull { it.receiptId == call.param("id") }
            ?: throw ApiError(404, "receipt_not_found")
        ok(benefitReceiptJson(receipt).put("asset_id", JSONObject.NULL))
    }

    route("GET", "/engagement/referral") { call ->
        val user = call.requireUser()
        val code = referralCode(user)
        val referred = call.state.users.values.count { it.referredBy === user }
        val rewarded = referralRewardsThisWeek(call.state, user)
        val earned = user.ledger.filter { it.eventType == "referral_registration" }.sumOf { it.points }
        ok(
            JSONObject()
                .put("referral_code", code)
                .put("share_path", "/login?ref=$code")
                .put("statistics", JSONObject().put("registrations", referred))
                .put(
                    "rewards",
                    JSONObject()
                        .put("enabled", rewarded < REFERRAL_SLOTS)
                        .put("mode", "regular")
                        .put("campaign_id", JSONObject.NULL)
                        .put("starts_at", JSONObject.NULL)
                        .put("ends_at", JSONObject.NULL)
                        .put("remaining_slots", REFERRAL_SLOTS - rewarded)
                        .put("used_slots", rewarded)
                        .put("pending_count", 0)
                        .put("earned_points", earned)
                        .put("message_zh", "每邀请 1 位好友注册得 $REFERRAL_POINTS 积分。")
                        .put("message_en", "Earn $REFERRAL_POINTS points for each friend who signs up.")
                )
        )
    }
}

/** Unexpired units left in the user's lots of benefit [kind]. */
internal fun benefitUnitsLeft(call: StubCall, user: StubUser, kind: String): Int =
    user.benefitReceipts.filter { it.kind == kind && it.expiresAt.isAfter(call.state.now()) }.sumOf { it.quantity - it.consumed }

/** Units of [kind] consumed today, from lots. */
internal fun benefitUnitsUsedToday(call: StubCall, user: StubUser, kind: String): Int =
    user.benefitUse.count { it.first == kind && day(it.second) == call.state.today() }

/** Takes one unit of [kind] from the lot expiring first; false when none is left. */
internal fun consumeBenefitUnit(call: StubCall, user: StubUser, kind: String): Boolean {
    val lot = user.benefitReceipts.filter { it.kind == kind && it.expiresAt.isAfter(call.state.now()) && it.consumed < it.quantity }
        .minByOrNull { it.expiresAt } ?: return false
    lot.consumed += 1
    user.benefitUse += kind to call.state.now()
    return true
}

/** Redemptions of [sku] in its current period (this UTC day or ISO week). */
private fun purchasesInPeriod(call: StubCall, user: StubUser, sku: BenefitSku): Int {
    val today = call.state.today()
    val start = if (sku.period == "week") weekStart(today) else today
    return user.benefitReceipts.count { it.sku == sku.sku && !day(it.createdAt).isBefore(start) }
}

private fun lotJson(call: StubCall, user: StubUser, receipt: BenefitReceipt, withAccount: Boolean): JSONObject {
    val expired = !receipt.expiresAt.isAfter(call.state.now())
    val left = receipt.quantity - receipt.consumed
    val json = JSONObject()
        .put("lot_id", receipt.lotId)
        .put("receipt_id", receipt.receiptId)
        .put("kind", receipt.kind)
        .put("issued", receipt.quantity)
        .put("remaining", if (expired) 0 else left)
        .put("reserved", 0)
        .put("consumed", receipt.consumed)
        .put("expired", if (expired) left else 0)
        .put("expires_at", receipt.expiresAt.toString())
    if (withAccount) json.put("account_id", user.userId)
    return json
}

/** A benefit redemption as the history export and GET /engagement/receipts/{id} show it. */
private fun benefitReceiptJson(receipt: BenefitReceipt): JSONObject = JSONObject()
    .put("receipt_id", receipt.receiptId)
    .put("sku", receipt.sku)
    .put("points", receipt.points)
    .put("status", "active")
    .put("created_at", receipt.createdAt.toString())
    .put("refund_id", JSONObject.NULL)

private fun receiptReply(user: StubUser, receipt: BenefitReceipt): JSONObject = JSONObject()
    .put("receipt_id", receipt.receiptId)
    .put("sku", receipt.sku)
    .put("quantity", receipt.quantity)
    .put("charged_points", receipt.points)
    .put("balance", user.pointsBalance)
    .put("expires_at", receipt.expiresAt.toString())

private fun avatarClaimJson(claim: AvatarClaim): JSONObject = JSONObject()
    .put("redemption_id", claim.redemptionId)
    .put("asset_id", claim.assetId)
    .put("points", claim.points)
    .put("status", "active")
    .put("created_at", claim.createdAt.toString())
    .put("refund_id", JSONObject.NULL)
