package com.obtenor.android

import org.json.JSONObject

private suspend fun AvatarViewModel.conversationInteractionWithSignInCheck(
    context: ConversationInteractionContext,
    method: String,
    path: String,
    payload: JSONObject?
): InteractionRequestResult {
    val result = runtimeClient.conversationInteractionRequest(context, method, path, payload)
    // Signs out only if the 401 belongs to the current interaction context. A stale context's 401
    // is just returned.
    if (result.status == 401 && context == conversationInteractions.contextKey) {
        logoutAccount()
        accountSaveStatus = uiText(
            "登录状态已失效，请重新登录。",
            "Your sign-in has expired. Please sign in again."
        )
    }
    return result
}
