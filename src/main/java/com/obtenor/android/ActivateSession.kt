package com.obtenor.android

/**
 * The row's pin button: pins the session to the top of the history, or unpins it.
 */
internal class ActivateSession(
    private val model: AvatarViewModel,
    private val session: ChatSession,
) : () -> Unit {
    override fun invoke() = model.toggleChatSessionPinned(session.id)
}
