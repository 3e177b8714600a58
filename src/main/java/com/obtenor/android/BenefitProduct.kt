/*
 * Describes a purchasable product and checks it while parsing one JSON row, so parse throws on
 * missing keys or out-of-range numbers.
 */
package com.obtenor.android

import org.json.JSONObject

data class BenefitProduct(
  val sku: String,
  val kind: String,
  val titleZh: String,
  val titleEn: String,
  val pricePoints: Int,
  val quantity: Int,
  val validityDays: Int,
  val period: String,
  val periodLimit: Int,
  val remainingPurchases: Int,
  val configVersion: Int,
  val available: Boolean
) {
  companion object {
    fun parse(row: JSONObject): BenefitProduct {
      // getBoolean accepts a JSON boolean or the strings "true" and "false"; anything else throws
      // JSONException.
      val product = BenefitProduct(
        row.getString("sku"),
        row.getString("kind"),
        row.getString("title_zh"),
        row.getString("title_en"),
        row.getInt("price_points"),
        row.getInt("quantity"),
        row.getInt("validity_days"),
        row.getString("period"),
        row.getInt("period_limit"),
        row.getInt("remaining_purchases"),
        row.getInt("config_version"),
        row.getBoolean("available")
      )
      // Any failed check throws IllegalArgumentException: for example, quantity 0 or
      // remainingPurchases -1 rejects the row, while pricePoints 0 and periodLimit 0 pass; period
      // and the titles are not checked.
      require(
        product.sku.isNotBlank() &&
          product.pricePoints >= 0 &&
          product.configVersion > 0 &&
          product.quantity > 0 &&
          product.validityDays > 0 &&
          product.periodLimit >= 0 &&
          product.remainingPurchases >= 0
      )
      return product
    }
  }
}
