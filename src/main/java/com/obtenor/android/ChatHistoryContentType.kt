/*
 * Maps a list index to the content type of that session.
 */
package com.obtenor.android

internal class ChatHistoryContentType(private val contentType: (ChatSession) -> Any?, private val items: List<ChatSession>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
