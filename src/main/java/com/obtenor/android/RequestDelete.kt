package com.obtenor.android

import androidx.compose.runtime.MutableState

/**
 * Asks to delete the session; the chat page confirms before anything is removed.
 */
internal class RequestDelete(
    private val session: ChatSession,
    private val pendingDeleteSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteSessionId.value = session.id
    }
}
