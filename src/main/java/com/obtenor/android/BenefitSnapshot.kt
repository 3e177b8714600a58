/*
 * Turns a server JSON reply into an immutable benefit snapshot: parse checks the ok flag, maps the
 * catalog and lots arrays through their own parse methods, rejects repeated SKUs and reads
 * balance, the redemption flag and wallet status.
 */
package com.obtenor.android

import org.json.JSONObject

data class BenefitSnapshot(
  val balance: Int,
  val products: List<BenefitProduct>,
  val lots: List<BenefitLot>,
  val redemptionEnabled: Boolean,
  val walletStatus: String,
  /** A note from the server shown under the balance; the parse reads none, so it stays null. */
  val white: String? = null,
) {
  companion object {
    fun parse(json: JSONObject): BenefitSnapshot {
      // Fails with IllegalArgumentException when ok is false; absent keys throw JSONException
      // instead.
      require(json.getBoolean("ok"))

      val catalog = json.getJSONArray("catalog")
      val lots = json.getJSONArray("lots")

      val products =
        (0 until catalog.length()).map { idx ->
          BenefitProduct.parse(catalog.getJSONObject(idx))
        }
      // Three products with two distinct SKUs give 2 != 3, so the parse throws.
      require(products.map { it.sku }.distinct().size == products.size)

      val snapshot =
        BenefitSnapshot(
          balance = json.getInt("balance"),
          products = products,
          lots =
            (0 until lots.length()).map { idx ->
              BenefitLot.parse(lots.getJSONObject(idx))
            },
          redemptionEnabled = json.getJSONObject("features").getBoolean("redemption"),
          walletStatus = json.getJSONObject("wallet_status").getString("status"),
        )

      return snapshot
    }
  }
}
