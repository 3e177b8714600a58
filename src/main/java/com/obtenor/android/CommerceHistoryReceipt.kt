/*
 * Parses a receipt response and checks it against the history entry that requested it. It throws
 * IllegalArgumentException when ok is false, when the id differs, or when the product field does
 * not match.
 */
package com.obtenor.android

import org.json.JSONObject

internal data class CommerceHistoryReceipt(
  val id: String,
  val assetId: String?,
  val sku: String?,
  val points: Int,
  val status: String,
  val createdAt: String,
  val refundId: String?,
) {
  companion object {
    fun parse(json: JSONObject, expected: CommerceHistoryEntry): CommerceHistoryReceipt {
      require(json.getBoolean("ok")) { "Failed requirement." }
      return CommerceHistoryReceipt(
        json.historyText("receipt_id"), json.historyNullableText("asset_id"),
        json.historyNullableText("sku"), json.historyCount("points"), json.historyText("status"),
        json.historyTime("created_at"), json.historyNullableText("refund_id"),
      ).also { parsed ->
        require(parsed.id == expected.id) { "Failed requirement." }
        require(
          if (expected.avatar) {
            // Avatar entries need an asset id equal to productId and no sku, and other entries
            // need the reverse, so a receipt carrying both fields fails either way.
            parsed.assetId == expected.productId && parsed.sku == null
          } else parsed.sku == expected.productId && parsed.assetId == null,
        ) { "Failed requirement." }
      }
    }
  }
}
