/*
 * Maps a list index to the key of that session.
 */
package com.obtenor.android

internal class ChatHistoryItemKey(private val key: (ChatSession) -> Any, private val items: List<ChatSession>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
