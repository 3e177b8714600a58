/*
 * RuntimeClient talks to a runtime server for conversation turns, feedback, system messages,
 * confirmations, reminders, goals and interest subscriptions. Each public suspend function
 * switches to Dispatchers.IO. Simple listings call requestJson with an account-scoped path built
 * by scopedPath and the account's access token, then convert the JSON array. Other operations are
 * delegated to top-level run* helpers, which receive this client. Conversation turns go through
 * respondWithStreamFallback, which tries respondStream first and repeats the turn through respond
 * only for the failures it treats as recoverable.
 */
package com.obtenor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RuntimeClient {
    private companion object

    // Tries the streaming endpoint first and falls back to the plain respond call when the stream
    // is unavailable before any content was delivered, or the server lacks the stream endpoint.
    suspend fun respondWithStreamFallback(
        baseUrl: String,
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String,
        accountMode: AccountMode,
        guestState: GuestState,
        androidDeviceId: String,
        turnHistory: JSONArray,
        clientRequestId: String,
        onStatusText: (String) -> Unit,
        onDeltaText: (String) -> Unit,
        displayedInteraction: ConversationInteractionSnapshot,
    ): RuntimeResponse {
        // Only the streaming attempt receives onStatusText and onDeltaText. The fallback call gets
        // neither callback, so a turn answered by respond produces no incremental status or delta
        // text.
        try {
            return respondStream(
                baseUrl = baseUrl,
                message = message,
                deviceContext = deviceContext,
                account = account,
                conversationSessionId = conversationSessionId,
                accountMode = accountMode,
                guestState = guestState,
                androidDeviceId = androidDeviceId,
                turnHistory = turnHistory,
                clientRequestId = clientRequestId,
                onStatusText = onStatusText,
                onDeltaText = onDeltaText,
                displayedInteraction = displayedInteraction,
            )
        } catch (error: Throwable) {
            // Cancellation is rethrown before anything else. Otherwise a cancelled coroutine would
            // fall into the fallback branch and start a second request.
            if (error is CancellationException) {
                throw error
            }
            // This runs on every non-cancellation failure, before the fallback is chosen. Whatever
            // it enforces therefore also applies to errors that end up being rethrown.
            checkRequestAllowed()
            when (error) {
                is RespondStreamUnavailableException -> {
                    // If the exception's deliveredContent flag is set, the error is rethrown
                    // rather than repeating the turn. The caller has then already received stream
                    // output through the callbacks.
                    if (error.deliveredContent) {
                        throw error
                    }
                }
                is RuntimeHttpException -> {
                    // Only 404, 405 and 501 count as a server without the stream endpoint. For
                    // example, a 500 is rethrown, while a 404 falls through to respond.
                    if (error.statusCode != 404 && error.statusCode != 405 && error.statusCode != 501) {
                        throw error
                    }
                }
                else -> throw error
            }
            // The fallback reuses the same clientRequestId, so both attempts carry one request id.
            return respond(
                baseUrl = baseUrl,
                message = message,
                deviceContext = deviceContext,
                account = account,
                conversationSessionId = conversationSessionId,
                accountMode = accountMode,
                guestState = guestState,
                androidDeviceId = androidDeviceId,
                turnHistory = turnHistory,
                clientRequestId = clientRequestId,
                displayedInteraction = displayedInteraction,
            )
        }
    }

    // Copies the nested "metadata" entries, then the top-level fields (which override them).
    private fun JSONObject.flattenedStreamMetadata(): JSONObject {
        // Later puts overwrite earlier ones. For example, {"metadata":{"a":1,"b":2},"b":3}
        // flattens to {"a":1,"b":3}.
        val flattened = JSONObject()
        optJSONObject("metadata")?.let { metadata ->
            val keys = metadata.keys()
            // The safe call makes a null iterator behave like an empty metadata object.
            while (keys?.hasNext() == true) {
                val key = keys.next()
                flattened.put(key, metadata.opt(key))
            }
        }
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The "metadata" key itself is skipped, so the nested object is not copied into the
            // flattened result beside its own entries.
            if (key != "metadata") {
                flattened.put(key, opt(key))
            }
        }
        return flattened
    }

    suspend fun testLlmConnection(
        baseUrl: String,
        account: AccountIdentity,
        accountMode: AccountMode,
        guestState: GuestState,
        androidDeviceId: String,
        responseMode: String,
        llmBaseUrl: String,
        llmModel: String,
        deviceContext: DeviceContext,
    ): RuntimeResponse {
        return withContext(Dispatchers.IO) {
            // guestState is passed last here, unlike its position in this function's parameter
            // list.
            runTestLlmConnection(this@RuntimeClient, baseUrl, account, accountMode, androidDeviceId, responseMode, llmBaseUrl, llmModel, deviceContext, guestState)
        }
    }

    suspend fun submitFeedback(
        baseUrl: String,
        type: String,
        content: String,
        contact: String,
        allowFollowUp: Boolean,
        attachDiagnostics: Boolean,
        attachRecentContext: Boolean,
        diagnostics: JSONObject,
        recentContext: JSONArray,
        account: AccountIdentity,
        accountMode: AccountMode,
        androidDeviceId: String,
        clientSubmissionId: String,
    ): FeedbackSubmitResult {
        return withContext(Dispatchers.IO) {
            // Both attach flags are forwarded together with the diagnostics and recentContext
            // payloads. Deciding what to include based on the flags is left to runSubmitFeedback.
            runSubmitFeedback(this@RuntimeClient, baseUrl, type, content, contact, allowFollowUp, attachDiagnostics, attachRecentContext, diagnostics, recentContext, account, accountMode, androidDeviceId, clientSubmissionId)
        }
    }

    suspend fun uploadFeedbackScreenshot(
        baseUrl: String,
        feedbackId: String,
        mimeType: String,
        imageBase64: String,
        originalName: String,
        accessToken: String = "",
    ): Boolean {
        return withContext(Dispatchers.IO) {
            runUploadFeedbackScreenshot(this@RuntimeClient, baseUrl, feedbackId, mimeType, imageBase64, originalName, accessToken)
        }
    }

    suspend fun systemMessages(baseUrl: String, account: AccountIdentity): List<SystemMessageItem> = withContext(Dispatchers.IO) {
        // The path is scoped to the account by scopedPath, and the request is authorised with the
        // account's access token.
        val payload = requestJson("GET", baseUrl, scopedPath("/system-messages", account), accessToken = account.accessToken)
        // optJSONArray yields null when "items" is missing or not an array, so the converter is
        // called on a nullable value.
        payload.optJSONArray("items").toSystemMessageItems()
    }

    suspend fun actOnSystemMessage(baseUrl: String, account: AccountIdentity, messageId: String, action: String): Boolean {
        return withContext(Dispatchers.IO) {
            runActOnSystemMessage(this@RuntimeClient, baseUrl, account, messageId, action)
        }
    }

    suspend fun confirm(baseUrl: String, account: AccountIdentity, confirmation: PendingConfirmation): Boolean {
        return withContext(Dispatchers.IO) {
            runConfirm(this@RuntimeClient, baseUrl, account, confirmation)
        }
    }

    suspend fun reminders(baseUrl: String, account: AccountIdentity): List<ReminderItem> = withContext(Dispatchers.IO) {
        // This has the same shape as systemMessages: a scoped GET whose "items" array is converted
        // into typed entries.
        val payload = requestJson("GET", baseUrl, scopedPath("/reminders", account), accessToken = account.accessToken)
        payload.optJSONArray("items").toReminderItems()
    }

    suspend fun goals(baseUrl: String, account: AccountIdentity): List<GoalItem> = withContext(Dispatchers.IO) {
        val payload = requestJson("GET", baseUrl, scopedPath("/goals", account), accessToken = account.accessToken)
        payload.optJSONArray("items").toGoalItems()
    }

    /**
     * nextStep is optional and defaults to null. The helper returns the saved GoalItem rather than
     * a flag.
     */
    suspend fun saveGoal(baseUrl: String, account: AccountIdentity, title: String, nextStep: String? = null): GoalItem {
        return withContext(Dispatchers.IO) {
            runSaveGoal(this@RuntimeClient, baseUrl, account, title, nextStep)
        }
    }

    suspend fun refineGoalTitle(
        baseUrl: String,
        account: AccountIdentity,
        goalId: String,
        originalTitle: String,
    ): GoalItem {
        return withContext(Dispatchers.IO) {
            runRefineGoalTitle(this@RuntimeClient, baseUrl, account, goalId, originalTitle)
        }
    }

    /**
     * The whole existing goal is passed along with the new title and next step. The result is
     * nullable, so callers must handle the case where no updated goal comes back.
     */
    suspend fun updateGoal(baseUrl: String, account: AccountIdentity, goal: GoalItem, title: String, nextStep: String): GoalItem? {
        return withContext(Dispatchers.IO) {
            runUpdateGoal(this@RuntimeClient, baseUrl, account, goal, title, nextStep)
        }
    }

    suspend fun deleteGoal(baseUrl: String, account: AccountIdentity, goal: GoalItem): Boolean {
        return withContext(Dispatchers.IO) {
            runDeleteGoal(this@RuntimeClient, baseUrl, account, goal)
        }
    }

    suspend fun listInterestSubscriptions(baseUrl: String, account: AccountIdentity): InterestSubscriptionSummary = withContext(Dispatchers.IO) {
        val payload = requestJson("GET", baseUrl, scopedPath("/interest-subscriptions", account), accessToken = account.accessToken)
        // Only the "active_topics" array is read. toStringValues receives null when that key is
        // absent.
        InterestSubscriptionSummary(payload.optJSONArray("active_topics").toStringValues())
    }

}
