package com.obtenor.android

/**
 * The name of a points ledger event; an unknown event type is shown as it is.
 */
internal fun engagementEventLabel(eventType: String): String = when (eventType) {
    "daily_login" -> uiText("每日打开", "Daily visit")
    "benefit_redeem" -> uiText("兑换权益", "Benefit redeemed")
    "avatar_redeem", "avatar_claim" -> uiText("兑换形象", "Appearance redeemed")
    "referral_registration" -> uiText("邀请好友注册", "Friend signed up")
    else -> eventType
}
