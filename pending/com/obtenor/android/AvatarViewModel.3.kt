/*
 * Holds the Compose-observable state behind the chat, privacy lock, account, guest, legal consent
 * and companion naming screens, seeding much of it from the private "obtenor" SharedPreferences
 * at construction. Navigation requests raised from a conversation go through
 * openConversationDestination, which either defers them behind login, hands them to the account
 * tab, or fetches an overview and filters its stable memory facts into navigationFacts. A
 * generation counter, together with the captured account and runtime URL, lets late results be
 * dropped once the user closes, cancels or starts another navigation. Memory-fact sharing changes
 * go to a lazily created controller, skipping facts that are already busy.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

// This file shows part 3 of 32 of the AvatarViewModel class. It holds Compose-backed state
// properties for chat, privacy lock, account, guest, legal and naming settings, together with
// the memory-fact sharing, navigation and account-mode helpers that use them. The members
// below are declared in other parts and are only used here:
//   val isSavingNamingPreferences: Boolean
//   val namingError: String?
//   var chatError: String?
//   var refreshingOverview: Boolean
//   val stableMemoryFacts: List<StableMemoryFact>
//   val busyStableMemoryFactIds: Set<String>
//   val isMinorProtectionActive: Boolean
//   val isGuestMode: Boolean
//   fun openStandaloneLogin()
//   fun currentAccount(): AccountIdentity
//   fun refreshOverview()
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every persisted setting below is read from this one file; it has to be declared before the
     * property initializers that call it, since Kotlin runs initializers in declaration order.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("obtenor", Context.MODE_PRIVATE)
    private var overviewRefreshVersion = 0L
    private var sharingCountJob: Job? = null
    private var sharingCountRequestVersion = 0L

    var chatWelcomeVisible by mutableStateOf(false)
        private set

    var minorProtectionEnabled by mutableStateOf(false)
        private set

    var privacyLockEnabled by mutableStateOf(false)
        private set

    var privacyLockGraceSeconds by mutableStateOf(0)
        private set

    var privacyLocked by mutableStateOf(false)
        private set

    var privacyLockAutoPromptAttempted by mutableStateOf(false)

    internal var systemMinorProtectionState by mutableStateOf<SystemMinorProtectionState?>(null)
        private set

    /**
     * Created on first use; the controller calls back into refreshConversationInteractionHistory
     * with each snapshot it produces.
     */
    val conversationInteractions by lazy {
        ConversationInteractionController(viewModelScope, ::refreshConversationInteractionHistory)
    }

    internal val memoryFactSharing by lazy {
        MemoryFactSharingController(viewModelScope)
    }

    /**
     * Returns silently when the fact is busy or found in neither list; stableMemoryFacts is
     * searched first, so if both lists hold the id, its sharing state is the one passed on.
     */
    fun setMemoryFactSharing(factId: String, enabled: Boolean) {
        if (factId in busyStableMemoryFactIds) return
        val fact = stableMemoryFacts.firstOrNull { it.id == factId }
            ?: navigationFacts.firstOrNull { it.id == factId }
            ?: return
        memoryFactSharing.set(factId, fact.sharing, enabled)
    }

    /**
     * Example: ids ["a", "a", "b"] where only "a" is shared and idle yields the map {a to its
     * sharing}; distinct drops the repeat, and ids missing from navigationFacts are skipped.
     */
    fun revokeMemorySharing(factIds: List<String>) {
        val factsById = navigationFacts.associateBy { it.id }
        // Only facts shown in navigation whose sharing is enabled and not already being updated.
        val revocable = factIds.distinct().mapNotNull { id ->
            factsById[id]?.sharing
                ?.takeIf { it.enabled && id !in busyStableMemoryFactIds }
                ?.let { id to it }
        }.toMap()
        // The map can be empty when nothing qualifies; it is still handed over.
        memoryFactSharing.revokeBatch(revocable)
    }

    /**
     * Bumping both version counters makes any previously captured version unequal to the current
     * one, and the running sharing-count job is cancelled and forgotten so a later request starts
     * fresh.
     */
    private fun invalidateMemoryFactReads() {
        overviewRefreshVersion += 1
        refreshingOverview = false
        sharingCountRequestVersion += 1
        sharingCountJob?.cancel()
        sharingCountJob = null
    }

    /**
     * Does nothing without a context key; a "completed" snapshot also refreshes the overview
     * before the history reload is launched asynchronously.
     */
    private fun refreshConversationInteractionHistory(snapshot: ConversationInteractionSnapshot) {
        val contextKey = conversationInteractions.contextKey ?: return
        if (snapshot.status == "completed") refreshOverview()
        viewModelScope.launch {
            conversationInteractions.loadHistory(contextKey, snapshot)
        }
    }

    /**
     * A stored mode always wins; otherwise Registered is inferred only when both user and session
     * ids are stored and differ from the fallback values used by the accountUserId and
     * accountSessionId initializers. Example: a stored user id with no session id gives Guest.
     */
    private fun initialAccountMode(): AccountMode {
        val storedMode = prefs.getString("account_mode", null)
        if (storedMode != null) return AccountMode.fromKey(storedMode)

        val storedUserId = prefs.getString("account_user_id", null).orEmpty()
        val storedMemoryScope = prefs.getString("account_memory_scope", null).orEmpty()
        val storedSessionId = prefs.getString("account_session_id", null).orEmpty()
        return when {
            storedUserId.isNotBlank() &&
                storedSessionId.isNotBlank() &&
                storedUserId != "android-mvp-user" &&
                storedSessionId != "android-mvp-session" -> AccountMode.Registered
            else -> AccountMode.Guest
        }
    }

    private fun shouldShowStandaloneAuthEntry(initialMode: AccountMode): Boolean {
        return initialMode == AccountMode.Guest
    }

    /**
     * Blank stored ids count as absent; a new id is "guest_" plus the UUID with dashes removed,
     * written with apply so it is reused on later launches.
     */
    private fun stableGuestId(): String {
        prefs.getString("guest_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = "guest_${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString("guest_id", generated).apply()
        return generated
    }

    private fun initialRuntimeBaseUrl(): String {
        val stored = prefs.getString("runtime_base_url", null)?.trim().orEmpty()
        // A blank or legacy local address is replaced by the default endpoint; other values are kept.
        if (stored.isNotBlank() && stored != "http://192.168.1.51:3110") return stored
        // Writing the default back means later reads find a non-blank value and keep it.
        prefs.edit().putString("runtime_base_url", DEFAULT_RUNTIME_URL).apply()
        return DEFAULT_RUNTIME_URL
    }

    var selectedTab by mutableStateOf(AppTab.Chat)

    var requestedAccountSection by mutableStateOf<AccountSection?>(null)

    var requestedMemoryDestination by mutableStateOf<NavigationDestination?>(null)

    var requestedAccountDestination by mutableStateOf<NavigationDestination?>(null)

    var navigationReadOnly by mutableStateOf<NavigationDestination?>(null)

    var navigationFacts by mutableStateOf<List<StableMemoryFact>>(emptyList())

    var navigationLoadStatus by mutableStateOf("")

    var navigationReadOnlyLoading by mutableStateOf(false)
        private set

    /**
     * Incremented by every open, close and cancel, so each request can tell whether it is still
     * the newest.
     */
    private var navigationGeneration = 0

    /**
     * Holds a destination deferred behind login until resumeConversationNavigation replays it.
     */
    private var pendingNavigation: NavigationDestination? = null

    /**
     * The tab to return to when the read-only view is closed.
     */
    private var navigationReadOnlyOrigin: AppTab = AppTab.Chat

    fun openConversationDestination(
        target: NavigationDestination,
        owner: String = ""
    ) {
        if (isMinorProtectionActive || privacyLocked) return
        // A non-empty owner must match the signed-in user; guests never match.
        if (owner.isNotEmpty() && (isGuestMode || owner != accountUserId)) {
            chatError = uiText("账号已变化，请重新发起导航。", "Account changed. Ask again.")
            return
        }
        // Every destination except Privacy needs a registered account with an access token; the
        // request is parked so it can resume after login.
        if (target != NavigationDestination.Privacy && (isGuestMode || accountAccessToken.isBlank())) {
            openStandaloneLogin()
            pendingNavigation = target
            return
        }
        // Recorded only when no read-only view is open, so chaining destinations keeps the first
        // tab as the return point.
        if (navigationReadOnly == null) navigationReadOnlyOrigin = selectedTab
        // A repeat request for the destination already loading is ignored.
        if (navigationReadOnly == target && navigationReadOnlyLoading) return
        val generation = ++navigationGeneration
        val account = currentAccount()
        val runtime = runtimeBaseUrl

        // True while this request is still the latest one for the same account and endpoint, and nothing is locked.
        fun current(): Boolean =
            generation == navigationGeneration &&
                account == currentAccount() &&
                runtime == runtimeBaseUrl &&
                !privacyLocked &&
                !isMinorProtectionActive

        // Set synchronously, before the coroutine starts, so the loading state is visible at once.
        if (listOf(NavigationDestination.Confirmed, NavigationDestination.Sharing).contains(target)) {
            navigationReadOnlyLoading = true
        }
        viewModelScope.launch {
            when (target) {
                NavigationDestination.Confirmed, NavigationDestination.Sharing -> {
                    navigationReadOnly = target
                    navigationLoadStatus = uiText("正在读取…", "Loading…")
                    val core = AvatarCoreSdk(runtime)
                    // runCatching turns any exception from the fetch into the failure branch.
                    runCatching { core.getOverview(account) }
                        .onSuccess { overview ->
                            if (!current() || navigationReadOnly !== target) return@onSuccess
                            val matching = overview.stableMemoryFacts.any { it.sharing == null }
                            // Sharing keeps facts with a sharing value, Confirmed keeps those
                            // without, at most four. Example: six facts with two shared gives
                            // Sharing two facts and Confirmed the first four of the remaining
                            // four.
                            val facts = overview.stableMemoryFacts
                                .filter { if (target == NavigationDestination.Sharing) it.sharing != null else it.sharing == null }
                                .take(4)
                            navigationFacts = facts
                            // A non-empty list clears the status; an empty one picks its message
                            // from whether the overview had any facts and from the target.
                            navigationLoadStatus = if (facts.isEmpty()) uiText(if (overview.stableMemoryFacts.isEmpty()) "论坛检测到有效身份线索后会显示在这里。" else if (!matching && target == NavigationDestination.Sharing) "当前尚未有允许被其他人看到的明确信息。" else if (matching && target == NavigationDestination.Confirmed) "已全部允许被其他人看到；可在分享页撤回。" else "当前没有可展示内容。", if (overview.stableMemoryFacts.isEmpty()) "Start a conversation to see stable details here." else if (!matching && target == NavigationDestination.Sharing) "No confirmed details yet." else if (matching && target == NavigationDestination.Confirmed) "All stable details are shared; revoke one in Sharing." else "Nothing to show.") else ""
                        }.onFailure {
                            if (!current() || navigationReadOnly !== target) return@onFailure
                            navigationLoadStatus = uiText("读取失败，请稍后重试。", "Unable to load. Try again.")
                        }.also {
                            // Runs after success or failure, even for a stale result, as long as
                            // the same destination is still shown, so the spinner cannot stay on.
                            if (navigationReadOnly === target) navigationReadOnlyLoading = false
                        }
                }
                // Opens the view without a fetch or a loading flag.
                NavigationDestination.StableMemory -> navigationReadOnly = target
                // Privacy is not shown read-only; it is handed to the account tab's privacy
                // section.
                NavigationDestination.Privacy -> {
                    requestedAccountDestination = target
                    requestedAccountSection = AccountSection.Privacy
                    selectedTab = AppTab.Account
                }
            }
        }
    }

    /**
     * The generation bump makes any in-flight fetch discard its result before the view state is
     * reset.
     */
    fun closeConversationNavigationReadOnly() {
        navigationGeneration++
        navigationReadOnly = null
        navigationFacts = emptyList()
        navigationLoadStatus = ""
        navigationReadOnlyLoading = false
        selectedTab = navigationReadOnlyOrigin
    }

    /**
     * Unlike closing, this also drops any parked request and pending tab destinations but leaves
     * the selected tab and status text alone.
     */
    fun cancelConversationNavigation() {
        navigationGeneration++
        pendingNavigation = null
        requestedMemoryDestination = null
        requestedAccountDestination = null
        navigationReadOnly = null
        navigationFacts = emptyList()
        navigationReadOnlyLoading = false
    }

    /**
     * Clears the parked destination before reopening, so a request that needs login again can park
     * itself anew.
     */
    fun resumeConversationNavigation() {
        if (privacyLocked || isMinorProtectionActive || isGuestMode) return
        val destination = pendingNavigation ?: return
        pendingNavigation = null
        openConversationDestination(destination)
    }

    var authCompletionSequence by mutableStateOf(0)

    var selectedTheme by mutableStateOf(prefs.getString("theme", null)?.let(AppUiTheme::fromValue) ?: AppUiTheme.Dark)

    /**
     * A blank stored language is treated as none.
     */
    var selectedUiLanguage by mutableStateOf(prefs.getString("language", null)?.takeIf { it.isNotBlank() })
    var runtimeBaseUrl by mutableStateOf(initialRuntimeBaseUrl())
    var accountSessionId by mutableStateOf(prefs.getString("account_session_id", null) ?: "android-mvp-session")
    /**
     * Not read from preferences here, so until it is set every destination except Privacy routes
     * to login.
     */
    var accountAccessToken by mutableStateOf("")
    var accountUserId by mutableStateOf(prefs.getString("account_user_id", null) ?: "android-mvp-user")
    var accountMemoryScope by mutableStateOf(prefs.getString("account_memory_scope", null) ?: "android-mvp-scope")
    /**
     * Must stay above showStandaloneAuthEntry, whose initializer reads it.
     */
    internal var accountMode by mutableStateOf(initialAccountMode())
    var showStandaloneAuthEntry by mutableStateOf(
        shouldShowStandaloneAuthEntry(accountMode)
    )
    var guestId by mutableStateOf(stableGuestId())
    /**
     * Every session starts with twenty guest replies; nothing here persists the count.
     */
    var guestRemainingReplies by mutableStateOf(20)
    var guestDisplayName by mutableStateOf<String?>(null)
    var guestDisplayNameLocked by mutableStateOf(false)

    var legalRequiredAccepted by mutableStateOf(false)

    var legalPolicyUpdatePending by mutableStateOf(false)

    var legalImprovementAccepted by mutableStateOf(false)

    var isSubmittingLegalConsent by mutableStateOf(false)
        private set

    var legalConsentError by mutableStateOf<String?>(null)
        private set

    var companionDisplayName by mutableStateOf("Avatar Code")

    var firstMeetingCompleted by mutableStateOf(false)
        private set

    /**
     * Both read-only aliases expose the naming-preferences save state under companion-name names.
     */
    val isSavingCompanionName: Boolean
        get() = isSavingNamingPreferences

    val companionNameMessage: String?
        get() = namingError

    internal var namingPreferences by mutableStateOf<NamingPreferences?>(null)

    var namingOnboardingVisible by mutableStateOf(false)
}
