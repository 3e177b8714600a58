/*
 * Renders the settings panel for proactive greetings and relationship memory discovery inside an
 * animated visibility scope. The caller owns the draft values as MutableState holders, and the
 * switches and fields write straight into them. None of these drafts reach the account layer until
 * the save button collects them into one onSaveProactivePreferences call. The relationship
 * discovery switch works differently: it reads its value from uiState and saves right away through
 * onSaveRelationshipMemoryDiscovery. Each switch and the save button stay disabled unless the
 * account mode is Registered.
 */
package com.obtenor.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The AnimatedVisibilityScope receiver means this can only be called from inside an
 * AnimatedVisibility content block. Every MutableState parameter is read during recomposition and
 * written by the controls below, so edits stay on screen only as long as the caller keeps those
 * holders alive.
 */
@Composable
internal fun AnimatedVisibilityScope.ThemeAndControlPanelVisibilityContent(
    uiState: AccountUiState,
    tokens: AppThemeTokens,
    gentleGreeting: MutableState<Boolean>,
    holidayGreetings: MutableState<Boolean>,
    holidayGoalContext: MutableState<Boolean>,
    cohortDateGreetings: MutableState<Boolean>,
    teacherK12Audience: MutableState<Boolean>,
    schoolCalendarRegion: MutableState<String>,
    doctorAudience: MutableState<Boolean>,
    nurseAudience: MutableState<Boolean>,
    personalDateGreetings: MutableState<Boolean>,
    actions: AccountUiActions,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>
) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProactivePreferenceSwitch(
            label = uiText("每日首次打开时轻轻问候", "A gentle greeting on the first open each day"),
            checked = gentleGreeting.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = { gentleGreeting.value = it }
        )
        // Turning holiday greetings off also clears the goal context flag. Without that, a
        // dependent flag whose switch is now disabled could still be saved as true.
        ProactivePreferenceSwitch(
            label = uiText("接收公共假日与重要日期问候", "Receive public holiday and special-date greetings"),
            checked = holidayGreetings.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = {
                holidayGreetings.value = it
                if (!it) holidayGoalContext.value = false
            }
        )
        // This switch is enabled only while holiday greetings are on. Together with the clearing
        // in the switch above, goal context can only be true when holiday greetings are also true.
        ProactivePreferenceSwitch(
            label = uiText("应用内可引用一个非敏感活动目标", "Use one non-sensitive active goal inside the app"),
            checked = holidayGoalContext.value,
            enabled = uiState.accountMode == AccountMode.Registered && holidayGreetings.value,
            tokens = tokens,
            onCheckedChange = { holidayGoalContext.value = it }
        )
        Text(
            uiText("职业与人群日期", "Profession and audience dates"),
            color = tokens.text,
            fontWeight = FontWeight.Bold
        )
        // This fixed notice explains that audience labels come only from the switches below.
        Text(
            uiText(
                "只使用你主动选择的标签，不会根据对话或记忆推测职业。",
                "Only labels you explicitly select are used. Your profession is never inferred from conversations or memories."
            ),
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
        ProactivePreferenceSwitch(
            label = uiText("接收所选人群的重要日期问候", "Receive important dates for selected audiences"),
            checked = cohortDateGreetings.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = { cohortDateGreetings.value = it }
        )
        // Unchecking the teacher audience resets the region code to an empty string. The region
        // field is hidden in that case, so the save call sends "" rather than an old region the
        // user can no longer see.
        ProactivePreferenceSwitch(
            label = uiText("中小学教师", "K-12 teacher"),
            checked = teacherK12Audience.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = {
                teacherK12Audience.value = it
                if (!it) schoolCalendarRegion.value = ""
            }
        )
        ProactivePreferenceSwitch(
            label = uiText("医生", "Doctor"),
            checked = doctorAudience.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = { doctorAudience.value = it }
        )
        ProactivePreferenceSwitch(
            label = uiText("护士", "Nurse"),
            checked = nurseAudience.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = { nurseAudience.value = it }
        )
        // The region field is part of the composition only while the teacher audience is selected.
        if (teacherK12Audience.value) {
            SoftInputField(
                value = schoolCalendarRegion.value,
                onValueChange = {
                    schoolCalendarRegion.value = it.uppercase().take(32)
                },
                label = uiText("校历地区代码", "School calendar region code"),
                tokens = tokens,
                modifier = Modifier.fillMaxWidth(),
                placeholder = "CN-SHANGHAI",
                singleLine = false
            )
            Text(
                uiText(
                    "仅在服务器存在已审核的该地区校历时生成寒暑假问候。",
                    "School-break greetings are created only when the server has an approved calendar for this region."
                ),
                color = tokens.muted.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            uiText("个人生日与纪念日", "Personal birthdays and anniversaries"),
            color = tokens.text,
            fontWeight = FontWeight.Bold
        )
        // This flag by itself is enough to make the consent value computed at save time true.
        ProactivePreferenceSwitch(
            label = uiText("允许个人日期主动问候", "Allow proactive personal-date greetings"),
            checked = personalDateGreetings.value,
            enabled = uiState.accountMode == AccountMode.Registered,
            tokens = tokens,
            onCheckedChange = { personalDateGreetings.value = it }
        )
        Text(
            uiText(
                "仅在单独授权后读取已确认、仍有效的稳定记忆；不会进入公共检索或运营明细。",
                "After separate consent, only confirmed and active stable memories are used. They never enter public search or admin details."
            ),
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
        // The two quiet-hour fields share the row equally through weight(1f).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // take(5) limits input to the length of an "HH:MM" value, but it does not validate it.
            // For example, "22:000" becomes "22:00" and "abcdefg" becomes "abcde". The same rule
            // applies to the end field.
            SoftInputField(
                value = quietStart.value,
                onValueChange = { quietStart.value = it.take(5) },
                label = uiText("安静时段开始", "Quiet hours start"),
                tokens = tokens,
                modifier = Modifier.weight(1f),
                placeholder = "22:00",
                singleLine = false
            )
            SoftInputField(
                value = quietEnd.value,
                onValueChange = { quietEnd.value = it.take(5) },
                label = uiText("安静时段结束", "Quiet hours end"),
                tokens = tokens,
                modifier = Modifier.weight(1f),
                placeholder = "08:00",
                singleLine = false
            )
        }
        // Clicking takes a snapshot of all the drafts and passes them in one call. The button is
        // also disabled while isSavingProactivePreferences is true, which blocks a second submit
        // while a save is in progress.
        Button(
            onClick = {
                val cohorts = buildSet {
                    if (teacherK12Audience.value) add("teacher_k12")
                    if (doctorAudience.value) add("doctor")
                    if (nurseAudience.value) add("nurse")
                }
                // Any enabled greeting category counts as proactive consent.
                val holidayConsent = gentleGreeting.value ||
                    holidayGreetings.value ||
                    (cohortDateGreetings.value && cohorts.isNotEmpty()) ||
                    personalDateGreetings.value
                actions.onSaveProactivePreferences(
                    holidayConsent,
                    gentleGreeting.value,
                    holidayGreetings.value,
                    holidayGoalContext.value,
                    cohorts,
                    schoolCalendarRegion.value,
                    cohortDateGreetings.value,
                    personalDateGreetings.value,
                    quietStart.value,
                    quietEnd.value
                )
            },
            enabled = uiState.accountMode == AccountMode.Registered &&
                !uiState.isSavingProactivePreferences,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = ContinuousRoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tokens.inverse,
                contentColor = tokens.inverseText
            )
        ) {
            // The button label comes from ButtonContent, which receives the whole uiState.
            ButtonContent(uiState)
        }
        // The status string from uiState is shown exactly as given, under the save button.
        Text(
            uiState.proactivePreferencesStatus,
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            uiText("关系记忆发现", "Relationship memory discovery"),
            color = tokens.text,
            fontWeight = FontWeight.Bold
        )
        // The checked value comes from uiState, not from a local draft, so the switch only changes
        // position once the state is updated after onSaveRelationshipMemoryDiscovery. It is
        // disabled while that save is running.
        ProactivePreferenceSwitch(
            label = uiText("允许从对话中发现关系线索", "Discover relationship clues from conversations"),
            checked = uiState.relationshipMemoryDiscoveryEnabled,
            enabled = uiState.accountMode == AccountMode.Registered &&
                !uiState.isSavingRelationshipMemorySettings,
            tokens = tokens,
            onCheckedChange = { actions.onSaveRelationshipMemoryDiscovery(it) }
        )
        // The notice appears for any positive unread count. Its wording does not change with the
        // count and no number is shown, so a count of 3 gives the same text as a count of 1.
        if (uiState.relationshipMemoryUnreadCount > 0) {
            Text(
                uiText(
                    "有一条关系记忆待审核",
                    "A relationship memory is waiting for review"
                ),
                color = tokens.text,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This fixed text describes how discovery behaves. The composable does not enforce the
        // rules it mentions, such as the 7-day window or the two-occurrence threshold.
        Text(
            uiText(
                "默认关闭。线索只在这台设备的对话记录里按固定规则统计，不调用外部模型；间接线索要 7 天内出现两次以上才会生成草稿，且需要你确认。",
                "Off by default. Clues are counted on this device by fixed rules with no external model call; indirect clues need two or more occurrences within 7 days before a draft appears for review."
            ),
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
        // The relationship memory status from uiState is shown exactly as given, as the last item
        // in the panel.
        Text(
            uiState.relationshipMemoryStatus,
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
        }
}
