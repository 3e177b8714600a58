/*
 * Carries out one navigation request against the model. Outside Privacy it first checks the
 * account profile. It then sets the tab and request fields for the destination, loading read-only
 * facts for Confirmed and Sharing, and finally records the click with the runtime. Account, base
 * URL and generation are captured at construction. After each suspension they are compared with
 * the model, and updates stop once another navigation, account or runtime has taken over.
 */
package com.obtenor.android

internal class OpenConversationDestinationCall(
    private val target: NavigationDestination,
    private val model: AvatarViewModel,
    private val account: AccountIdentity,
    private val generation: Int,
    private val baseUrl: String,
) {
    suspend fun invoke() {
        // Privacy skips the profile check, so it opens without a round trip to the account
        // profile.
        if (target != NavigationDestination.Privacy) {
            val profileOk = runCatching {
                model.runtimeClient.accountProfile(baseUrl, account)
            }.isSuccess
            // Checked before using the profile result, so a superseded navigation neither reports
            // an expired session nor continues.
            if (!openConversationDestinationCurrent(generation, model, account, baseUrl)) return
            // Any failure of the profile call, not only an authorization error, is shown as an
            // expired session, and the click is not recorded.
            if (!profileOk) {
                model.navigationReadOnlyLoading = false
                model.navigationLoadStatus = uiText("登录状态已失效，请重新登录。", "Session expired. Sign in again.")
                model.chatError = uiText("登录状态已失效，请重新登录。", "Session expired. Sign in again.")
                return
            }
        }
        when (target) {
            NavigationDestination.Memory,
            NavigationDestination.Pending,
            NavigationDestination.InterestCards -> {
                model.requestedMemoryDestination = target
                model.selectedTab = AppTab.Memory
                finishNavigation()
                return
            }

            NavigationDestination.Confirmed,
            NavigationDestination.Sharing -> {
                // Facts from a different read-only view are cleared so they do not show under the
                // new one while loading. Reopening the same view keeps the old list until the new
                // one arrives.
                if (model.navigationReadOnly != target) model.navigationFacts = emptyList()
                model.navigationReadOnly = target
                model.navigationLoadStatus = uiText("正在读取…", "Loading…")
                model.selectedTab = AppTab.Memory
                // Sharing requests facts including shared ones, while Confirmed requests them
                // without.
                val includeShared = target == NavigationDestination.Sharing
                runCatching { model.runtimeClient.memoryFacts(baseUrl, account, includeShared) }
                    .onSuccess { records ->
                        if (openConversationDestinationCurrent(generation, model, account, baseUrl)) {
                            // Only records whose status is exactly "active" are kept.
                            model.navigationFacts = records.filter { it.status == "active" }
                            model.navigationLoadStatus = ""
                        }
                    }
                    .onFailure {
                        if (openConversationDestinationCurrent(generation, model, account, baseUrl)) {
                            model.navigationLoadStatus = uiText("读取失败，请刷新重试。", "Could not load. Refresh to retry.")
                        }
                    }
                // The loading flag clears after success and failure alike, but only while this
                // navigation is still current.
                if (openConversationDestinationCurrent(generation, model, account, baseUrl)) {
                    model.navigationReadOnlyLoading = false
                }
                finishNavigation()
                return
            }

            NavigationDestination.Goals -> {
                model.selectedTab = AppTab.Goal
                finishNavigation()
                return
            }

            NavigationDestination.Avatar -> {
                model.requestedAccountDestination = target
                model.requestedAccountSection = null
                model.selectedTab = AppTab.Account
                finishNavigation()
                return
            }

            // Reminders opens the Chat tab while still marking navigationReadOnly, and it
            // refreshes the overview.
            NavigationDestination.Reminders -> {
                model.navigationReadOnly = target
                model.selectedTab = AppTab.Chat
                model.refreshOverview()
                finishNavigation()
                return
            }

            else -> {
                model.requestedAccountDestination = target
                // For example, CompanionName maps to its own section, while a destination not
                // listed here falls back to the account hub.
                model.requestedAccountSection = when (target) {
                    NavigationDestination.Privacy -> AccountSection.PrivacyPolicy
                    NavigationDestination.CompanionName -> AccountSection.CompanionName
                    NavigationDestination.Points -> AccountSection.Engagement
                    else -> AccountSection.AccountHub
                }
                model.selectedTab = AppTab.Account
                // Only Points refreshes engagement data before the click is recorded.
                if (target == NavigationDestination.Points) model.refreshEngagement()
                finishNavigation()
            }
        }
    }

    // True while this navigation still belongs to the model's current account, runtime and generation.
    private fun openConversationDestinationCurrent(
        generation: Int,
        model: AvatarViewModel,
        account: AccountIdentity,
        baseUrl: String,
    ): Boolean =
        generation == model.navigationGeneration &&
            account == model.currentAccount() &&
            baseUrl == model.runtimeBaseUrl

    private suspend fun finishNavigation() {
        // No click is recorded for a blank token or after a newer navigation started. The call
        // uses the model's current base URL rather than the captured one, and its failures are
        // ignored.
        if (account.accessToken.isBlank() || generation != model.navigationGeneration) return
        runCatching {
            model.runtimeClient.recordNavigationClick(model.runtimeBaseUrl, account, target)
        }
    }
}
