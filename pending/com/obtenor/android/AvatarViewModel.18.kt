/*
 * Resets every account-scoped piece of UI state when the identity changes, loads the current
 * owner's chat sessions from local storage, and reconciles the active session with the runtime's
 * stored conversation. Sessions are partitioned by the key from chatOwnerKey, so a guest and each
 * account scope see only their own list. Loading drops sessions with no persistable messages,
 * refreshes counts and previews, picks the first sorted session, and then starts a runtime sync.
 * That sync runs in viewModelScope and captures accountDataGeneration first; a reset in between
 * bumps the generation, so the late result is discarded instead of being written into the new
 * account's state.
 */
package com.obtenor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

// This file holds one part of the AvatarViewModel class: the account-reset logic, chat session
// loading and syncing with the runtime, and the helpers that build session ids and owner keys.
// The members below are declared in other parts of the class and are used by this part:
//   val privacyLocked: Boolean
//   val conversationInteractions: ConversationInteractionController
//   internal val memoryFactSharing: MemoryFactSharingController
//   fun cancelConversationNavigation()
//   val runtimeBaseUrl: String
//   val accountUserId: String
//   val guestId: String
//   var companionDisplayName: String?
//   internal var namingPreferences: NamingPreferences?
//   var namingOnboardingVisible: Boolean
//   var namingOnboardingStep: Int
//   var loadingNamingPreferences: Boolean
//   var savingNamingPreferences: Boolean
//   var namingError: String?
//   var showChatStarterGuide: Boolean
//   var companionState: CompanionState?
//   var accountSyncStatus: AccountSyncStatus?
//   var accountSecurityStatus: AccountSecurityStatus?
//   var accountSecurityMessage: String?
//   var accountSecurityBusy: Boolean
//   internal var engagementSummary: EngagementSummaryUi?
//   internal var engagementLedger: List<EngagementLedgerEntryUi>
//   var engagementStatus: String?
//   var loadingEngagement: Boolean
//   var profileEntitlement: BillingEntitlement?
//   var sharingAuthorizedCount: Int?
//   var billingBusy: Boolean
//   var refreshingCompanionState: Boolean
//   var companionStateError: String?
//   var companionStateNotice: String?
//   var pendingInput: String
//   var sending: Boolean
//   var runtimeStatusText: String?
//   var runtimeStreamPreview: String?
//   var chatError: String?
//   var proactivePreferences: ProactivePreferences?
//   var proactivePreferencesStatus: String?
//   var savingProactivePreferences: Boolean
//   var relationshipMemoryBadge: RelationshipMemoryBadge?
//   var savingRelationshipMemorySettings: Boolean
//   var relationshipMemoryStatus: String?
//   var lastTaskId: String?
//   var pendingConfirmation: PendingConfirmation?
//   var confirming: Boolean
//   var refreshingOverview: Boolean
//   var overviewError: String?
//   var reminders: List<ReminderItem>
//   var goals: List<GoalItem>
//   var selectedGoalIndex: Int
//   var memoryOverview: MemoryOverview?
//   var memoryReviews: List<MemoryReviewCandidate>
//   var hiddenMemoryDraftKeys: Set<String>
//   var busyMemoryDraftKeys: Set<String>
//   var busyStableMemoryFactIds: Set<String>
//   var interestCards: List<InterestCardUi>
//   var interestBookmarks: List<InterestCardUi>
//   var interestCardsQuota: InterestCardQuotaUi?
//   var interestCardsRecordId: String?
//   var interestSubscriptionSummary: InterestSubscriptionSummary?
//   var busyInterestCardIds: Set<String>
//   var expandingInterestCardIds: Set<String>
//   var savingInterestCardIds: Set<String>
//   var memoryImportText: String
//   var memoryImportStatus: String?
//   var importingMemory: Boolean
//   var applyingMemory: Boolean
//   var activeChatSessionId: String?
//   val messages: SnapshotStateList<ChatMessage>
//   fun isMinorProtectionActive(): Boolean
//   fun isGuestMode(): Boolean
//   private fun resetQrLoginUiState()
//   fun clearPendingBillingOrder()
//   private fun bindAvatarCommerce()
//   fun currentAccount(): AccountIdentity
//   fun restoreRecentChatSessionsFromRuntimeIfNeeded(ownerKey: String)
//   private fun persistActiveChatSession()
//   private fun cancelAccountPreferenceWrites()
//   by name only: setStableMemoryFacts
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    internal val runtimeClient = RuntimeClient()
    internal val prefs: SharedPreferences
    internal val chatSessionStore: ChatSessionStore
    /**
     * Handle for the entitlement fetch; a reset cancels it so a reply for the previous account
     * cannot land after profileEntitlement is cleared.
     */
    private var profileEntitlementJob: Job? = null
    private var sharingCountJob: Job? = null
    private var billingReconcileRequested = false
    /**
     * Scope for send work; a reset cancels only its children, so the scope itself stays usable for
     * later sends.
     */
    private val sendScope: CoroutineScope
    /**
     * Emptied on reset together with the draft key sets, so staged owners never carry over to
     * another account.
     */
    private val stagedMemoryDraftOwners = mutableMapOf<String, MemoryReviewRequestOwner>()
    internal var resolvedMemoryDraftKeys: Set<String> = emptySet()

    internal var namingOperationPayload: String? = null
    internal var namingOperationId: String? = null
    /**
     * Bumped once per reset; async work compares a captured copy before applying, e.g. a sync
     * launched at 3 is discarded once a reset makes it 4.
     */
    internal var accountDataGeneration: Long = 0
    /**
     * Also bumped on reset, marking any companion-name work started earlier as stale.
     */
    internal var companionNameGeneration: Long = 0
    /**
     * Holds only sessions whose ownerKey matched chatOwnerKey when loaded.
     */
    private val chatSessions = mutableStateListOf<ChatSession>()
    private var memoryClassificationPollingJob: Job? = null

    /**
     * Yields e.g. "guest:g1" or "account:u42:scopeA"; because the memory scope is part of the key,
     * one user under two scopes gets two separate session sets.
     */
    internal fun chatOwnerKey(): String =
        if (isGuestMode()) "guest:${guestId}" else currentAccount().let { "account:${it.userId}:${it.memoryScope}" }

    /**
     * Runs whenever the account context changes: pending jobs and writes are cancelled first so
     * none can repopulate fields, both generation counters advance, and then every field returns
     * to its empty or sign-in-prompt default.
     */
    private fun resetAccountScopedUiState() {
        cancelAccountPreferenceWrites()
        resetQrLoginUiState()
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null
        companionNameGeneration += 1
        sharingCountJob?.cancel()
        sharingCountJob = null
        sharingAuthorizedCount = null
        bindAvatarCommerce()
        conversationInteractions.clear()
        memoryFactSharing.clear()
        cancelConversationNavigation()
        accountDataGeneration += 1
        namingPreferences = null
        namingOnboardingVisible = false
        namingOnboardingStep = 1
        loadingNamingPreferences = false
        savingNamingPreferences = false
        namingError = null
        namingOperationPayload = null
        namingOperationId = null
        showChatStarterGuide = false
        companionDisplayName = uiText("小伴", "Banivia")
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null

        // Stops in-flight sends before the sending flag and input are cleared, so the UI shows no
        // send in progress.
        sendScope.coroutineContext.cancelChildren()
        sending = false
        pendingInput = ""
        runtimeStatusText = null
        runtimeStreamPreview = null
        memoryClassificationPollingJob?.cancel()
        memoryClassificationPollingJob = null
        companionState = null
        companionStateError = null
        companionStateNotice = null
        accountSyncStatus = null
        accountSecurityStatus = null
        accountSecurityMessage = null
        chatError = null
        lastTaskId = null
        pendingConfirmation = null
        confirming = false
        proactivePreferences = null
        proactivePreferencesStatus = uiText("登录后读取主动陪伴设置。", "Sign in to load proactive companion settings.")
        savingProactivePreferences = false
        // A fresh default badge rather than null, so badge readers always get an object.
        relationshipMemoryBadge = RelationshipMemoryBadge()
        savingRelationshipMemorySettings = false
        relationshipMemoryStatus = uiText("登录后读取关系记忆发现设置。", "Sign in to load relationship memory settings.")
        reminders = emptyList()
        goals = emptyList()
        selectedGoalIndex = 0
        memoryOverview = null
        memoryReviews = emptyList()
        stableMemoryFacts = emptyList()
        hiddenMemoryDraftKeys = emptySet()
        busyMemoryDraftKeys = emptySet()
        stagedMemoryDraftOwners.clear()
        resolvedMemoryDraftKeys = emptySet()
        busyStableMemoryFactIds = emptySet()
        memoryImportText = ""
        memoryImportStatus = uiText("Paste background notes to generate memory drafts for review.", "Paste background notes to generate memory drafts for review.")
        importingMemory = false
        applyingMemory = false
        interestCards = emptyList()
        interestBookmarks = emptyList()
        interestCardsQuota = null
        interestCardsRecordId = null
        // An empty summary object, not null, after reset.
        interestSubscriptionSummary = InterestSubscriptionSummary(emptyList())
        busyInterestCardIds = emptySet()
        expandingInterestCardIds = emptySet()
        savingInterestCardIds = emptySet()
        overviewError = null
        refreshingOverview = false
        refreshingCompanionState = false
        accountSecurityBusy = false
        engagementSummary = null
        engagementLedger = emptyList()
        engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
        loadingEngagement = false
        billingBusy = false
        billingReconcileRequested = false
        // A pending billing order that belongs to another account is dropped.
        val pendingOwner = prefs.getString("billing_pending_order_owner", null)
        // When no owner is stored, the pending order is kept.
        if (pendingOwner != null && pendingOwner != accountUserId) {
            clearPendingBillingOrder()
        }
    }

    /**
     * Returns the runtime id already stored on the matching local session when there is one;
     * otherwise it derives an id from the user and chat ids. Only sessions owned by the current
     * chatOwnerKey are matched, whatever account is passed.
     */
    internal fun runtimeConversationSessionId(account: AccountIdentity, chatSessionId: String): String {
        val localSession = chatSessions.firstOrNull {
            it.id == chatSessionId && it.ownerKey == chatOwnerKey()
        }
        localSession?.runtimeSessionId?.let { return it }
        // Falls back from userId to memoryScope to "android" when each is blank.
        val userPart = account.userId.ifBlank { account.memoryScope }.ifBlank { "android" }
        // Any character outside letters, digits, underscore and dash becomes "_", e.g. "a.b@c"
        // becomes "a_b_c"; with the 72 cap below, ids stay at most 48+1+72 = 121 characters, e.g.
        // "a_b_c_chat_x1".
        val safeUser = userPart.replace(Regex("[^A-Za-z0-9_-]"), "_").take(48)
        val safeChat = chatSessionId.ifBlank { "android-mvp-session" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(72)
        return "${safeUser}_${safeChat}"
    }

    /**
     * Builds an empty session in memory only; the id is "chat_" plus the 32 hex digits of a random
     * UUID with dashes removed, and both timestamps share one clock reading.
     */
    private fun newChatSessionRecord(ownerKey: String = chatOwnerKey()): ChatSession {
        val now = System.currentTimeMillis()
        return ChatSession(
            id = "chat_${UUID.randomUUID().toString().replace("-", "")}",
            title = defaultChatSessionTitleSafe(),
            createdAtMillis = now,
            updatedAtMillis = now,
            messageCount = 0,
            preview = noChatMessagesText(),
            ownerKey = ownerKey,
        )
    }

    /**
     * Replaces chatSessions and messages with the current owner's stored data; as a side effect it
     * deletes empty sessions from the store and rewrites those whose count or preview changed.
     */
    private fun loadChatSessionsForCurrentOwner() {
        val key = chatOwnerKey()
        val sessions = chatSessionStore.loadSessions()
            .filter { it.ownerKey == key }
            .mapNotNull { session ->
                val stored = persistableChatMessages(chatSessionStore.loadMessages(session.id))
                // Sessions whose messages are all non-persistable are removed from the store for
                // good, not just hidden.
                if (stored.isEmpty()) {
                    chatSessionStore.deleteSession(session.id)
                    null
                } else {
                    // The preview collapses whitespace runs and trims, then keeps 96 chars, e.g.
                    // "hi\n   there " becomes "hi there".
                    session.copy(
                        messageCount = stored.size,
                        preview = stored.last().text.replace(Regex("\\s+"), " ").trim().take(96),
                    ).also { refreshed ->
                        if (refreshed != session) chatSessionStore.upsertSession(refreshed)
                    }
                }
            }
            .sortedWith(chatSessionSortComparator())
        chatSessions.clear()
        // With nothing stored, a new unsaved session becomes active and the runtime is asked to
        // restore recent sessions for this owner instead of syncing.
        if (sessions.isEmpty()) {
            val first = newChatSessionRecord(key)
            chatSessions.add(first)
            activeChatSessionId = first.id
            messages.clear()
            restoreRecentChatSessionsFromRuntimeIfNeeded(key)
        } else {
            chatSessions.addAll(sessions)
            // The first session after sorting becomes active, and its messages are loaded without
            // the legacy welcome message.
            activeChatSessionId = sessions.first().id
            messages.clear()
            messages.addAll(withoutLegacyChatWelcomeMessage(chatSessionStore.loadMessages(sessions.first().id)))
            // Persisted before syncing so the store matches what is shown.
            persistActiveChatSession()
            syncActiveChatSessionWithRuntime()
        }
    }

    /**
     * Skipped for guests and when no active session exists; account, base URL and generation are
     * captured before launch so the later check compares against the values the request used.
     */
    internal fun syncActiveChatSessionWithRuntime() {
        if (isGuestMode()) return
        val sessionId = activeChatSessionId?.takeIf { it.isNotBlank() } ?: return
        val generation = accountDataGeneration
        val account = currentAccount()
        val baseUrl = runtimeBaseUrl
        val runtimeSessionId = runtimeConversationSessionId(account, sessionId)
        viewModelScope.launch {
            // Only user and assistant roles are kept, up to 300 messages; any fetch failure ends
            // the coroutine silently with local messages untouched.
            val runtimeMessages = runCatching {
                runtimeClient.conversationMessages(
                    baseUrl = baseUrl,
                    account = account,
                    sessionId = runtimeSessionId,
                    limit = 300,
                ).filter { message ->
                    (message.role == "user" || message.role == "assistant") &&
                        !isLegacyChatWelcomeMessage(message.toChatMessage())
                }
            }.getOrNull() ?: return@launch
            // Results are dropped if the account, runtime or active session changed meanwhile.
            if (!canApplyRuntimeSync(generation, account, baseUrl) || activeChatSessionId != sessionId) return@launch
            // The merge result carries both the combined list and the local messages the runtime
            // lacks.
            val merged = mergeChatMessages(messages.toList(), runtimeMessages)
            // Messages are rewritten and persisted only when the merge changed them, avoiding
            // needless store writes.
            if (merged.messages != messages.toList()) {
                messages.clear()
                messages.addAll(withoutLegacyChatWelcomeMessage(merged.messages))
                persistActiveChatSession()
            }
            if (merged.missingRemotely.isNotEmpty()) {
                // Local messages the runtime lacks are uploaded; failures are ignored.
                runCatching {
                    runtimeClient.backfillConversationMessages(baseUrl, account, runtimeSessionId, merged.missingRemotely)
                }
            }
        }
    }

    /**
     * True only when nothing has changed since launch: same generation, account and base URL. It
     * is also false while the privacy lock or minor protection is active, so runtime data is not
     * applied then.
     */
    private fun canApplyRuntimeSync(generation: Long, account: AccountIdentity, baseUrl: String): Boolean {
        return generation == accountDataGeneration &&
            account == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()
    }
}
