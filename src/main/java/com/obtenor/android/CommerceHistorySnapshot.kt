/*
 * Parses an exported commerce history for one account into a single list of entries, newest first.
 * A first pass builds a map of benefit lots keyed by receipt id. A second pass reads avatar
 * redemptions and then benefit receipts, attaching the matching lot to each benefit row. Every
 * check uses require, so a wrong export version, a lot or avatar row from another account,
 * unbalanced lot counts or a duplicate id throws and no snapshot is returned.
 */
package com.obtenor.android

import java.time.Instant
import org.json.JSONObject

internal data class CommerceHistorySnapshot(
    val exportedAt: String,
    val entries: List<CommerceHistoryEntry>
) {
    companion object {
        fun parse(json: JSONObject, account: AccountIdentity): CommerceHistorySnapshot {
            require(
                json.getBoolean("ok") &&
                    json.historyCount("export_version") == 1
            )
            val exportedAt = json.historyTime("exported_at")
            // Lots are read before the entry rows so that each benefit row can find its lot by
            // receipt id during the second pass.
            val benefitLots = json.getJSONArray("benefit_lots")
            val lots = mutableMapOf<String, CommerceHistoryLot>()
            for (index in 0 until benefitLots.length()) {
                val item = benefitLots.getJSONObject(index)
                // Every lot must belong to the signed-in account.
                require(item.historyText("account_id") == account.userId)
                // The counts must balance, for example issued 10 against remaining 4, reserved 1,
                // consumed 3 and expired 2.
                val lot = CommerceHistoryLot(
                    kind = item.historyText("kind"),
                    issued = item.historyCount("issued"),
                    remaining = item.historyCount("remaining"),
                    reserved = item.historyCount("reserved"),
                    consumed = item.historyCount("consumed"),
                    expired = item.historyCount("expired"),
                    expiresAt = item.historyTime("expires_at")
                )
                // Summed as Long so large counts cannot overflow.
                require(
                    lot.issued.toLong() ==
                        lot.remaining.toLong() + lot.reserved +
                        lot.consumed + lot.expired
                )
                // put returns the previous value, so a second lot with the same receipt id fails
                // here.
                require(lots.put(item.historyText("receipt_id"), lot) == null)
            }

            val unordered = mutableListOf<CommerceHistoryEntry>()
            // A single loop handles both arrays, with avatars first. The flag selects the array,
            // the id key and the product field, and decides whether a lot is attached.
            for (avatars in listOf(true, false)) {
                val rows = json.getJSONArray(
                    if (avatars) "avatars" else "benefits"
                )
                for (index in 0 until rows.length()) {
                    val item = rows.getJSONObject(index)
                    // The account check here applies only to avatar rows.
                    if (avatars) {
                        require(
                            item.historyText("account_id") ==
                                account.userId
                        )
                    }
                    val id = item.historyText(
                        if (avatars) "redemption_id" else "receipt_id"
                    )
                    unordered += CommerceHistoryEntry(
                        id = id,
                        avatar = avatars,
                        productId = if (avatars) {
                            // An avatar row may have no asset id, while a benefit row must have a
                            // sku.
                            item.historyNullableText("asset_id")
                        } else {
                            item.historyText("sku")
                        },
                        points = item.historyCount("points"),
                        status = item.historyText("status"),
                        createdAt = item.historyTime("created_at"),
                        refundId = item.historyNullableText(
                            "refund_id"
                        ),
                        lot = if (avatars) null else lots[id]
                    )
                }
            }
            // Ids must be unique across both arrays, so an avatar redemption id that equals a
            // benefit receipt id also fails.
            require(unordered.map { it.id }.distinct().size == unordered.size)
            return CommerceHistorySnapshot(
                exportedAt,
                unordered.sortedByDescending {
                    // A createdAt value that is not ISO-8601 throws here. The sort is stable, so
                    // rows with equal times keep the avatars-before-benefits order.
                    Instant.parse(it.createdAt)
                }
            )
        }
    }
}
