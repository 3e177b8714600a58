package com.obtenor.android

/**
 * The title a session has until its first user message names it.
 */
internal fun defaultChatSessionTitleSafe(): String = uiText("新会话", "New Chat")
