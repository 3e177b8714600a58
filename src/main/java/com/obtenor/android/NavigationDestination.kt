/*
 * Lists fourteen navigation targets, each pairing a distinct dotted route key with Chinese and
 * English display titles. The order of the constants fixes each ordinal and the order of entries.
 */
package com.obtenor.android

enum class NavigationDestination(val key: String, val chinese: String, val english: String) {
    Memory("memory.overview", "我的信息库", "Memory bank"),
    Pending("memory.pending", "待审核记忆", "Pending memories"),
    Confirmed("memory.confirmed", "已确认记忆", "Confirmed memories"),
    Sharing("memory.sharing_authorized", "分享授权", "Sharing permissions"),
    Goals("goals.overview", "目标", "Goals"),
    Reminders("reminders.overview", "提醒列表", "Reminders"),
    InterestCards("interest_cards.overview", "兴趣卡片", "Interest cards"),
    Security("account.security", "账号与安全", "Account security"),
    Deletion("account.deletion", "注销说明", "Account deletion"),
    MinorProtection("account.minor_protection", "未成年保护模式", "Child Safety Mode"),
    CompanionName("companion.name", "伙伴名字", "Companion name"),
    Avatar("companion.avatar", "切换头像", "Change avatar"),
    /**
     * The key for Points uses the engagement prefix rather than a name based on points, so any
     * lookup by key must use that string.
     */
    Points("engagement.overview", "积分明细", "Points"),
    Privacy("privacy.policy", "隐私政策", "Privacy policy")
}
