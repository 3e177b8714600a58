/*
 * Turns a JSON response into a receipt and rejects it unless ok is true and the ids are non-blank.
 */
package com.obtenor.android

import org.json.JSONObject

data class BenefitReceipt(
  val receiptId: String,
  val sku: String,
  val quantity: Int,
  val chargedPoints: Int,
  val balance: Int,
  val expiresAt: String
) {
  companion object {
    fun parse(json: JSONObject): BenefitReceipt {
      // A missing ok throws JSONException and a false ok throws IllegalArgumentException, both
      // before any receipt field is read.
      require(json.getBoolean("ok"))
      val receipt = BenefitReceipt(
        json.getString("receipt_id"),
        json.getString("sku"),
        json.getInt("quantity"),
        json.getInt("charged_points"),
        json.getInt("balance"),
        json.getString("expires_at")
      )
      // Counts such as chargedPoints and balance are not range-checked.
      require(receipt.receiptId.isNotBlank() && receipt.sku.isNotBlank())
      return receipt
    }
  }
}
