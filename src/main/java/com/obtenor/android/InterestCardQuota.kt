/*
 * Carries a daily limit, used and remaining counts, and an allowed flag.
 */
package com.obtenor.android

data class InterestCardQuota(val dailyLimit: Int, val used: Int, val remaining: Int, val allowed: Boolean)
