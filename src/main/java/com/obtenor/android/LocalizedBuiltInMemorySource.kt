package com.obtenor.android

/**
 * The built-in memory source name in the current display language; any other source name is
 * shown as the user or the import gave it.
 */
fun localizedBuiltInMemorySource(sourceName: String): String =
    when (sourceName) {
        "手动记忆", "Manual memo" -> uiText("手动记忆", "Manual memo")
        else -> sourceName
    }
