/*
 * Turns user actions into view-model state changes: saving a goal from an idea through
 * runtimeClient, posting a sticker with a local canned reply, and forwarding a voice transcript to
 * the runtime. Each entry point checks isSending and guest or generation permissions before
 * touching state. A goal save sets the overview flags, then launches a coroutine that updates
 * goals, prefills pendingInput, switches to chat and starts a follow-up. Stickers never reach the
 * runtime; they only append chat messages and use up guest quota.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows part 24 of 32 of the AvatarViewModel class. It covers goal creation from an idea,
// sending a sticker, and handling a transcribed voice message. The members below are declared in other parts:
//   var selectedTab: AppTab
//   var requestedAccountSection: AccountSection
//   val runtimeBaseUrl: String
//   val runtimeAccessPolicy: RuntimeAccessPolicy
//   var pendingInput: String
//   val isSending: Boolean
//   var chatError: String?
//   var voiceStatus: String
//   var pendingConfirmation: PendingConfirmation?
//   var refreshingOverview: Boolean
//   var overviewError: String?
//   var goals: List<GoalItem>
//   var chatScrollRequestNonce: Long
//   val isGuestMode: Boolean
//   fun ensureGuestCanSend(): Boolean
//   fun ensureGenerationAllowed(target: String = ...): Boolean
//   fun decrementGuestReplyQuota()
//   fun currentAccount(): AccountIdentity
//   fun appendChatMessage(sender: String, text: String, extra: String? = ...)
//   fun sendRuntimeMessage(text: String, prefix: String, addUserBubble: Boolean = true)
//   fun refreshOverview()
class AvatarViewModel(
    application: Application,
    private val runtimeClient: RuntimeClient
) : AndroidViewModel(application) {

    fun createGoalFromIdea(title: String) {
        val cleanTitle = title.trim()
        // Trimming first means input of only spaces returns with no state change, and a send
        // already in flight blocks a new save.
        if (cleanTitle.isBlank() || isSending) return
        // Guests are sent to the account hub instead of saving, before any generation check or
        // network call.
        if (isGuestMode) {
            chatError = uiText(
                "\u6e38\u5ba2\u6a21\u5f0f\u4e0d\u4f1a\u4fdd\u5b58\u76ee\u6807\u3002\u767b\u5f55\u540e\u53ef\u4ee5\u628a\u8fd9\u4ef6\u4e8b\u8bb0\u5f55\u5230\u76ee\u6807\u9875\u3002",
                "Guest mode does not save goals. Sign in to save this to Goals."
            )
            requestedAccountSection = AccountSection.AccountHub
            selectedTab = AppTab.account
            return
        }
        if (!ensureGenerationAllowed("goal")) return
        val account = currentAccount()
        // This is set before the launch so progress shows at once; the failure branch clears it,
        // while the success branch calls refreshOverview instead of clearing it here.
        refreshingOverview = true
        overviewError = null
        viewModelScope.launch {
            runCatching {
                runtimeClient.saveGoal(runtimeBaseUrl, account, cleanTitle)
            }.onSuccess { saved ->
                if (saved != null) {
                    // Put the saved goal first, replacing any earlier entry with the same id.
                    goals = listOf(saved) + goals.filterNot { it.id != null && it.id == saved.id }
                    // A blank originalTitle such as "  " falls back to the trimmed input, so the
                    // prefilled chat prompt always names a title.
                    val goalTitle = saved.originalTitle?.takeIf { it.isNotBlank() } ?: cleanTitle
                    pendingInput = uiText(
                        "\u5e2e\u6211\u63a8\u8fdb\u8fd9\u4e2a\u76ee\u6807\uff1a$goalTitle\u3002\u4e0b\u4e00\u6b65\u6211\u8be5\u505a\u4ec0\u4e48\uff1f",
                        "Help me move this goal forward: $goalTitle. What should I do next?"
                    )
                    selectedTab = AppTab.chat
                    chatError = null
                    // The follow-up starts only when the saved goal has an id, and its own launch
                    // returns at once, so refreshOverview below does not wait for it.
                    saved.id?.let { goalId ->
                        viewModelScope.launch {
                            startGoalFollowUp(account, goalId, cleanTitle)
                        }
                    }
                } else {
                    // A null record is not a failure, so the overview is still refreshed after
                    // this message is set.
                    overviewError = uiText(
                        "\u76ee\u6807\u4fdd\u5b58\u540e\u6ca1\u6709\u8fd4\u56de\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u3002",
                        "The goal was saved but no record was returned. Refresh later."
                    )
                }
                refreshOverview()
            }.onFailure { error ->
                overviewError = error.message ?: uiText("\u76ee\u6807\u4fdd\u5b58\u5931\u8d25\u3002", "Failed to save goal.")
                refreshingOverview = false
            }
        }
    }

    fun sendSticker(sticker: BaniviSticker) {
        if (isSending) return
        if (!ensureGuestCanSend()) return
        chatError = null
        pendingConfirmation = null
        // The user's sticker is appended before the assistant reply so the pair appears in that
        // order; no runtime request is made.
        appendChatMessage(
            sender = "sticker",
            text = stickerPayload(sticker.key)
        )
        appendChatMessage(
            sender = "assistant",
            text = stickerQuickReply(sticker)
        )
        // Only the change in this counter matters, as a scroll request; its value carries no
        // meaning.
        chatScrollRequestNonce += 1
        // One quota unit is used per sticker, after both messages are added.
        decrementGuestReplyQuota()
    }

    fun sendVoiceTranscript(text: String) {
        val cleanedText = text.trim()
        if (cleanedText.isEmpty()) {
            voiceStatus = uiText("No usable speech was recognized.", "No usable speech was recognized.")
            return
        }
        // With navigation disabled, isNavigationTransportCandidate is never called.
        val isDirectNavigation = runtimeAccessPolicy.navigationEnabled &&
            isNavigationTransportCandidate(cleanedText)
        // Because of the short-circuit, a navigation phrase skips ensureGenerationAllowed;
        // otherwise, if that check returns false, voiceStatus stays unchanged and nothing is sent.
        if (isDirectNavigation || ensureGenerationAllowed()) {
            voiceStatus = uiText("\u5df2\u8bc6\u522b\uff1a$cleanedText", "Recognized: $cleanedText")
            sendRuntimeMessage(cleanedText, uiText("\u8bed\u97f3", "Voice"))
        }
    }
}
