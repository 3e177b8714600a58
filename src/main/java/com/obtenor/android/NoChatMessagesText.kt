package com.obtenor.android

/**
 * The preview shown for a chat session that has no messages yet.
 */
fun noChatMessagesText(): String = uiText("还没有消息", "No messages yet")
