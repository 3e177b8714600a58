/*
 * Immutable product record with its duration in days, an integer amountFen, a currency and a
 * ready-made price label.
 */
package com.obtenor.android

internal data class BillingProduct(
    val productId: String,
    val title: String,
    val titleEn: String,
    val description: String,
    val durationDays: Int,
    val amountFen: Int,
    val currency: String,
    val priceDisplay: String,
)
