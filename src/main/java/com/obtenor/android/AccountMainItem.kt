/*
 * Builds the first group of the account list as a lazy-list item. Each row's subtitle comes from
 * the current account state, and each tap passes a fixed AccountSection to onOpenSection. Some
 * taps first ask the actions or the view model to refresh engagement, billing or account security.
 * That request is made before the navigation callback runs. The service row appears only while
 * showDeveloperTools returns true.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Top account group: points, membership, account settings, an optional service row, appearance, and language.
 * Rows are separated by dividers, never preceded by one.
 */
internal class AccountMainItem(
    private val tokens: AppThemeTokens,
    private val model: AvatarViewModel,
    private val onOpenSection: (AccountSection) -> Unit,
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val connected: Boolean
) {
    @Composable
    fun LazyItemScope.show() {
        AccountListGroup(tokens = tokens) {
            AccountListRow(
                AppIcon.Coins,
                uiText("伴忆积分", "Banivia Points"),
                when {
                    // Guest mode is checked first, so a guest sees the sign-in prompt even when
                    // engagementSummary is set.
                    uiState.accountMode == AccountMode.Guest -> {
                        uiText("登录后参与内测积分", "Sign in to join the points test")
                    }
                    else -> {
                        val summary = uiState.engagementSummary
                        // A null summary falls back to generic text. Otherwise balance 120,
                        // progress 3 and target 5 render as "120 points · 3/5 days this week".
                        if (summary == null) {
                            uiText("查看积分与陪伴进度", "View points and companion progress")
                        } else {
                            uiText(
                                "${summary.balance} 分 · 本周陪伴 ${summary.weeklyProgress}/${summary.weeklyTarget} 天",
                                "${summary.balance} points · ${summary.weeklyProgress}/${summary.weeklyTarget} days this week"
                            )
                        }
                    }
                },
                tokens
            ) {
                // The engagement refresh is requested for guests too, because this click handler
                // does not check the account mode.
                actions.onRefreshEngagement()
                onOpenSection(AccountSection.Engagement)
            }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.Crown,
                uiText("会员", "Membership"),
                uiText("会员方案与恢复购买", "Plans and restore purchases"),
                tokens
            ) { refreshBillingAndOpenMembership(model, onOpenSection) }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.UserRoundCog,
                uiText("账号设置", "Account Settings"),
                if (uiState.accountMode == AccountMode.Guest) {
                    uiText("账号安全、登录与同步", "Account security, sign-in, and sync")
                } else {
                    uiText("安全验证、同步与账号管理", "Security, sync, and account management")
                },
                tokens
            ) {
                // The security refresh is skipped for guests, but the hub opens in both modes.
                if (uiState.accountMode != AccountMode.Guest) model.refreshAccountSecurity()
                onOpenSection(AccountSection.AccountHub)
            }
            // The divider sits inside the condition, so hiding the service row also drops its
            // separator and leaves no doubled divider.
            if (model.showDeveloperTools()) {
                AccountGroupDivider(tokens)
                // The connected flag only picks the subtitle, and the tap opens RuntimeService
                // either way.
                AccountListRow(
                    AppIcon.Server,
                    uiText("服务设置", "Service Settings"),
                    if (connected) uiText("已连接", "Connected") else uiText("离线", "Offline"),
                    tokens
                ) { onOpenSection(AccountSection.RuntimeService) }
            }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.SwatchBook,
                uiText("外观", "Appearance"),
                uiText("选择应用主题", "Choose the app theme"),
                tokens
            ) { onOpenSection(AccountSection.Appearance) }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.Languages,
                uiText("语言与陪伴", "Language & Companion"),
                uiText("显示语言、主动问候和安静时段", "Display language, greetings, and quiet hours"),
                tokens
            ) { onOpenSection(AccountSection.LanguageAndGreetings) }
        }
    }

    /**
     * Requests a billing refresh with the flag set to true, then navigates to Membership. The
     * parameters shadow the class fields of the same name, and the only call site passes those
     * fields.
     */
    private fun refreshBillingAndOpenMembership(
        model: AvatarViewModel,
        onOpenSection: (AccountSection) -> Unit
    ) {
        model.refreshBilling(true)
        onOpenSection(AccountSection.Membership)
    }
}
