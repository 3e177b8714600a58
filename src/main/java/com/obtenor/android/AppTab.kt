/*
 * Defines the four app tabs, each pairing a display label with the route string used to reach it.
 */
package com.obtenor.android

data class AppTab private constructor(
    val label: String,
    val route: String
) {
    companion object {
        val Chat = AppTab(label = "小伴", route = "chat")
        val Memory = AppTab(label = "记忆", route = "memory")
        val Goal = AppTab(label = "目标", route = "goal")
        val Account = AppTab(label = "我的", route = "account")
    }
}
