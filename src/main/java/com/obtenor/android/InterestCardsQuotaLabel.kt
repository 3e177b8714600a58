package com.obtenor.android

/**
 * The quota line of the interest-card page: what is left of today's generations, once a
 * generation has reported the quota.
 */
fun interestCardsQuotaLabel(quota: InterestCardQuotaUi?): String =
    if (quota == null) {
        uiText("每日生成次数有限。", "Generations are limited each day.")
    } else {
        uiText("今日剩余 ${quota.remaining}/${quota.dailyLimit} 次", "${quota.remaining} of ${quota.dailyLimit} left today")
    }
