package com.obtenor.android

/**
 * The daily generation quota as the interest-card page shows it.
 */
fun InterestCardQuota.toUi(): InterestCardQuotaUi = InterestCardQuotaUi(dailyLimit, used, remaining)
