/*
 * Holds the daily limit and the used and remaining counts, with no allowed flag.
 */
package com.obtenor.android

data class InterestCardQuotaUi(val dailyLimit: Int, val used: Int, val remaining: Int)
