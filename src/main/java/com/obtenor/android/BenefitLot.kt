/*
 * Holds one lot's issued, remaining, reserved, consumed and expired counts plus its expiry, built
 * from a JSON row by parse.
 */
package com.obtenor.android

import org.json.JSONObject

data class BenefitLot(
  val id: String,
  val receiptId: String,
  val kind: String,
  val issued: Int,
  val remaining: Int,
  val reserved: Int,
  val consumed: Int,
  val expired: Int,
  val expiresAt: String
) {
  companion object {
    /**
     * A missing key or a value that can't be converted to an int throws JSONException, and no
     * range checks run on the counts.
     */
    fun parse(row: JSONObject): BenefitLot {
      return BenefitLot(
        row.getString("lot_id"),
        row.getString("receipt_id"),
        row.getString("kind"),
        row.getInt("issued"),
        row.getInt("remaining"),
        row.getInt("reserved"),
        row.getInt("consumed"),
        row.getInt("expired"),
        row.getString("expires_at")
      )
    }
  }
}
