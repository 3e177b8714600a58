package com.obtenor.android

internal suspend fun AvatarViewModel.refreshConversationInteractionHistory(
    owner: ConversationInteractionContext,
    snapshot: ConversationInteractionSnapshot
) {
    // Fetch failures and null results end the refresh silently, leaving stored messages untouched.
    val loaded = runCatching {
        runtimeClient.conversationMessages(
            owner.baseUrl,
            owner.account,
            snapshot.sessionId,
            300
        )
    }.getOrNull() ?: return

    // 只在互动上下文未变化时写入结果。
    if (owner != conversationInteractions.contextKey) return
    val sessions = chatSessions.toList()
    // Matches on the local id or the runtime-mapped id. If neither matches, a new session keyed by
    // the server id is built and later inserted first.
    val session = sessions.firstOrNull { existing ->
        existing.id == snapshot.sessionId ||
            runtimeConversationSessionId(owner.account, existing.id) == snapshot.sessionId
    } ?: ChatSession(
        id = snapshot.sessionId,
        title = snapshot.title,
        createdAt = System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
        messageCount = 0,
        lastMessagePreview = "",
        ownerKey = chatOwnerKey(),
        remoteSessionId = snapshot.sessionId
    )
    val merged = mergeChatMessages(
        currentMessages = if (activeChatSessionId == session.id) messages.toList() else {
            chatSessionStore.loadMessages(session.id)
        },
        serverMessages = loaded
    ).messages
    chatSessionStore.saveMessages(session.id, merged)
    val updated = session.copy(
        remoteSessionId = snapshot.sessionId,
        updatedAt = merged.lastOrNull()?.createdAt ?: session.updatedAt,
        messageCount = merged.size,
        lastMessagePreview = merged.lastOrNull()?.text?.take(96).orEmpty()
    )
    chatSessionStore.upsertSession(updated)
    val index = chatSessions.indexOfFirst { it.id == session.id }
    if (index >= 0) chatSessions[index] = updated else chatSessions.add(0, updated)
    // Only the visible session's list is replaced. Bumping the nonce requests a scroll.
    if (activeChatSessionId == session.id) {
        messages.clear()
        messages.addAll(merged)
        chatScrollRequestNonce += 1
    }
}
