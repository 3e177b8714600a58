/*
 * Builds the support group of the account list as a lazy-list item. It holds feedback, system
 * messages, device permissions and about rows, plus a local activity row while showDeveloperTools
 * returns true. Every tap ends in onOpenSection with a fixed section. Only the system messages row
 * first asks the model to refresh.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountSupportItem(
    private val tokens: AppThemeTokens,
    private val onOpenSection: (AccountSection) -> Unit,
    private val model: AvatarViewModel
) {
    @Composable
    fun LazyItemScope.show() {
        AccountListGroup(tokens = tokens) {
            AccountListRow(
                AppIcon.PenLine,
                uiText("意见反馈与投诉举报", "Feedback & Reports"),
                uiText(
                    "提交建议、故障、投诉举报或可选截图",
                    "Submit suggestions, issues, complaints, reports, or screenshots"
                ),
                tokens
            ) { onOpenSection(AccountSection.Feedback) }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.Bell,
                uiText("系统消息", "System Messages"),
                uiText(
                    "查看反馈回复、功能更新和会员通知",
                    "Feedback replies, product updates, and membership notices"
                ),
                tokens
            ) {
                // The message refresh is requested before the section opens.
                model.refreshSystemMessages()
                onOpenSection(AccountSection.SystemMessages)
            }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.ShieldCheck,
                uiText("设备与权限", "Device & Permissions"),
                uiText(
                    "通知、定位、语音和精确提醒",
                    "Notifications, location, voice, and exact alarms"
                ),
                tokens
            ) { onOpenSection(AccountSection.Device) }
            AccountGroupDivider(tokens)
            AccountListRow(
                AppIcon.FileText,
                uiText("关于伴忆AIBANIVIA", "About AIBANIVIA"),
                uiText(
                    "版本、更新、协议和运营信息",
                    "Version, updates, terms, and operator information"
                ),
                tokens
            ) { onOpenSection(AccountSection.About) }
            // The divider is kept inside the condition, so the group never ends with a trailing
            // separator when the activity row is hidden.
            if (model.showDeveloperTools()) {
                AccountGroupDivider(tokens)
                AccountListRow(
                    AppIcon.History,
                    uiText("本机活动", "Activity"),
                    uiText("查看本机操作记录", "View local activity"),
                    tokens
                ) { onOpenSection(AccountSection.Activity) }
            }
        }
    }
}
