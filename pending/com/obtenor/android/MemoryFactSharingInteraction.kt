/*
 * Sends a conversation interaction decision with its candidate parameters to the runtime and
 * returns the result unchanged. A 401 answer also logs the account out.
 */
package com.obtenor.android

import org.json.JSONObject

private class MemoryFactSharingInteraction(
    private val model: AvatarViewModel,
) {
    suspend fun invoke(
        context: ConversationInteractionContext,
        interactionId: String,
        decision: String,
        params: JSONObject,
    ): InteractionRequestResult {
        val result = model.runtimeClient.conversationInteractionRequest(
            context = context,
            interactionId = interactionId,
            decision = decision,
            candidateParamsBody = params,
        )
        // A 401 only logs out when the request's context still equals the model's current account,
        // base URL and data generation, so a stale request cannot end a newer session.
        if (result.status == 401 &&
            context == ConversationInteractionContext(
                account = model.currentAccount(),
                runtimeBaseUrl = model.runtimeBaseUrl,
                dataGeneration = model.accountDataGeneration,
            )
        ) {
            model.logoutAccount()
        }
        return result
    }
}
