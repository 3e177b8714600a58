/*
 * Builds and checks the JSON that carries navigation actions. navigationCapabilities advertises
 * the destination keys, toNavigationDestinations strictly parses incoming navigate items, and
 * toNavigationJson writes them back, with both sides keeping at most two.
 * isNavigationTransportCandidate is a separate regex test over raw user text.
 */
package com.obtenor.android

import org.json.JSONArray
import org.json.JSONObject

fun navigationCapabilities(): JSONObject = JSONObject()
    .put("version", 1)
    .put("destinations", JSONArray(NavigationDestination.entries.map { it.key }))

// Decides whether a user utterance is a plain request to navigate to an app destination.
fun isNavigationTransportCandidate(text: String): Boolean {
    // Exclusions are checked first, so reminders, creation, negation, links or quoted text rule
    // out navigation even when a destination is named.
    if (Regex("提醒我|帮我记住|创建|不要|不想|don't|do not|https?://|[“”\"`]|生成.{0,12}(?:兴趣|资讯|卡片)", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
        return false
    }
    // Only surrounding whitespace and trailing punctuation are removed, so "记忆库。" still matches a
    // bare destination name exactly.
    val compact = text.trim().trimEnd('。', '！', '？', '!', '?')
    val bareDestination = NavigationDestination.entries.any {
        it.chinese.equals(compact, ignoreCase = true) || it.english.equals(compact, ignoreCase = true)
    } || Regex("^(?:记忆资产|记忆资料|全部记忆资料|全部记忆|所有记忆|我的记忆|记忆库|兴趣资讯|个性资讯卡片|儿童模式|未成年模式|未成年人模式|青少年模式)$").matches(compact)
    val targetMode = Regex("未成年人?(?:保护)?模式|儿童(?:保护)?模式|青少年模式|child(?:ren)?(?:'s)? (?:safety )?mode|minor(?: protection)? mode|teen(?:ager)? mode", RegexOption.IGNORE_CASE).containsMatchIn(text)
    // Toggle verbs such as enable or 关闭 count only when a child, minor or teen mode is also named.
    val assetNavigation = Regex("打开|查看|查询|前往|进入|在哪|怎么(?:找|进|查|看|注销)|如何(?:查|看)|我(?:要|想)注销|修改.*名|open|show|where|how.*account|change.{0,24}name", RegexOption.IGNORE_CASE).containsMatchIn(text) ||
        (targetMode && Regex("开启|启用|关闭|停用|设置|enable|disable|turn (?:on|off)", RegexOption.IGNORE_CASE).containsMatchIn(text))
    val avatarNavigation = Regex("头像|形象|avatar|profile (?:photo|picture)", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
        Regex("切换|更换|换个|换一|换张|修改|change|switch", RegexOption.IGNORE_CASE).containsMatchIn(text)
    return bareDestination || ((assetNavigation || avatarNavigation) && (targetMode || Regex("记忆|信息库|积分|隐私|账号|账户|伙伴|小伴|头像|形象|目标|提醒|兴趣|资讯|卡片|功能|页面|入口|memor|points|privacy|account|companion|avatar|goals|reminders|interest|news|cards|settings|page", RegexOption.IGNORE_CASE).containsMatchIn(text)))
}

fun JSONArray?.toNavigationDestinations(): List<NavigationDestination> {
    val array = this ?: return emptyList()
    // Duplicates are removed before the limit, so keys [a, a, b, c] yield [a, b].
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            // An item is kept only if it has no keys beyond type, version and destination, its
            // type is navigate and its version equals Int 1. Unknown destination keys are silently
            // dropped.
            val valid = item != null && item.optString("type") == "navigate" &&
                item.opt("version") == 1 && item.keys().asSequence().all {
                    it in setOf("type", "version", "destination")
                }
            val destination = if (valid) NavigationDestination.entries.firstOrNull {
                it.key == item.optString("destination")
            } else null
            destination?.let(::add)
        }
    }.distinct().take(2)
}

fun List<NavigationDestination>.toNavigationJson(): JSONArray = JSONArray().also { array ->
    take(2).forEach {
        array.put(JSONObject().put("type", "navigate").put("version", 1).put("destination", it.key))
    }
}
