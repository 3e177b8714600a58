/*
 * Models the avatar shop state returned as JSON and derives each item's price, status label and
 * blocking reason from it. parse builds the catalog and the owned set. cost feeds both offerLabel
 * and unavailable, so any change to pricing shifts the label and the balance check together.
 */
package com.obtenor.android

import org.json.JSONObject

// ===== Avatar snapshot =====
data class AvatarShopSnapshot(
    val products: List<AvatarProductUi>,
    val owned: Set<String>,
    val activeId: String,
    val version: Int,
    val balance: Int,
    val free: Boolean,
    val canClaim: Boolean,
    val canRedeem: Boolean
) {
    /**
     * A present effectiveCost takes precedence. Otherwise a free claim makes the item cost 0, and
     * failing that the list price applies; for example, with effectiveCost null, free false and
     * price 30, the cost is 30.
     */
    fun cost(item: AvatarProductUi): Int = item.effectiveCost ?: if (free) 0 else item.price

    /**
     * Branch order sets priority: the active item outranks owned ones, and a zero-cost item reads
     * as free even when redemption is off.
     */
    fun offerLabel(item: AvatarProductUi): String {
        return when {
            item.id == activeId -> uiText("正在使用", "In use")
            item.id in owned -> uiText("已拥有 · 永久", "Owned · Permanent")
            cost(item) == 0 -> uiText("免费领取", "Free")
            !canRedeem -> uiText("暂未开放积分兑换", "Points redemption unavailable")
            else -> uiText("${cost(item)} 积分", "${cost(item)} points")
        }
    }

    /**
     * Returns null when the item can be acquired, otherwise the first failing reason. Owned items
     * pass only after the image check. With balance 10 and cost 30, the result is insufficient
     * points only if claiming is open.
     */
    fun unavailable(item: AvatarProductUi): String? {
        if (item.id == activeId) return uiText("正在使用", "In use")
        if (!item.deliverable || item.display == null) return uiText("图片暂不可用", "Image unavailable")
        if (item.id in owned) return null
        if (cost(item) > 0 && !canRedeem) return uiText("暂未开放积分兑换", "Points redemption unavailable")
        if (!item.available) return uiText("暂未上架", "Unavailable")
        if (!canClaim) return uiText("领取暂未开放", "Claiming unavailable")
        if (balance < cost(item)) return uiText("积分不足", "Insufficient points")
        return null
    }

    companion object {
        fun parse(json: JSONObject, baseUrl: String? = null): AvatarShopSnapshot {
            // A missing or false ok flag throws IllegalArgumentException.
            require(json.optBoolean("ok")) { "avatar_snapshot_invalid" }
            val catalog = json.getJSONArray("catalog")
            val products = (0 until catalog.length()).map { i ->
                val c = catalog.getJSONObject(i)
                // A missing or negative effective_cost becomes null so cost falls back. A missing
                // or zero offer_revision also becomes null.
                AvatarProductUi(
                    c.getString("asset_id"),
                    c.getInt("asset_version"),
                    uiText(c.getString("title_zh"), c.getString("title_en")),
                    c.getInt("price_points"),
                    c.optString("status") == "available",
                    c.optBoolean("deliverable"),
                    AvatarResource.parse(c.optJSONObject("preview"), baseUrl),
                    AvatarResource.parse(c.optJSONObject("display"), baseUrl),
                    c.optInt("effective_cost", -1).takeIf { it >= 0 },
                    c.optInt("offer_revision", 0).takeIf { it > 0 }
                )
            }
            val receipts = json.getJSONArray("receipts")
            // Duplicate receipts collapse into one owned id.
            val owned = (0 until receipts.length()).map { receipts.getJSONObject(it).getString("asset_id") }.toSet()
            return AvatarShopSnapshot(
                products = products,
                owned = owned,
                activeId = json.getString("active_asset_id"),
                version = json.getInt("state_version"),
                balance = json.getInt("balance"),
                free = json.getBoolean("free_claim_available"),
                canClaim = json.getJSONObject("features").optBoolean("avatar_claim"),
                canRedeem = json.getJSONObject("features").optBoolean("redemption")
            )
        }
    }
}
