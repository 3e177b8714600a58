package com.obtenor.android

/**
 * A tap on a history row: hands its session to the sheet's select callback.
 */
internal class SelectSession(
    private val onSelectSession: (ChatSession) -> Unit,
    private val session: ChatSession,
) : () -> Unit {
    override fun invoke() = onSelectSession(session)
}
