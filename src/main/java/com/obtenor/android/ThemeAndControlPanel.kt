/*
 * Draws one settings card whose content depends on toggled: theme chips in one state, and display
 * language, the proactive pause switch and the proactive greeting form in the other. The card
 * reads only from AccountUiState and reports every change through AccountUiActions callbacks. The
 * greeting form's drafts are Compose state keyed on the stored preferences, so a different stored
 * preferences value resets every draft. The drafts are handed to
 * ThemeAndControlPanelVisibilityContent as MutableState holders rather than as plain values.
 */
package com.obtenor.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * Appearance and companion settings. Untoggled it is the theme picker; toggled it is the display
 * language, the proactive pause switch and, while not paused, the proactive greeting form (while
 * paused, only its status line), whose
 * drafts start from the stored preferences and are sent only by its Save button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ThemeAndControlPanel(
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens,
    toggled: Boolean,
) {
    AppCard(tokens) {
        if (!toggled) {
            SectionTitle(uiText("主题", "Theme"), uiText("选择应用的配色", "Choose the app's colors"), tokens)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key goes through AppUiTheme.fromKey, and selection compares keys rather
                // than objects, so a chip shows as selected when its key equals the current
                // theme's key.
                listOf("minimal", "warm", "classic", "editorial", "botanical", "obsidian").map(AppUiTheme::fromKey).forEach { theme ->
                    FilterChip(
                        selected = uiState.selectedTheme.key == theme.key,
                        onClick = { actions.onSelectTheme(theme) },
                        label = { Text(uiText(theme.displayName, theme.description)) },
                    )
                }
            }
            // Returning from the AppCard lambda ends the untoggled branch here, so none of the
            // language or proactive sections below are composed.
            return@AppCard
        }
        SectionTitle(uiText("显示语言", "Display language"), uiText("默认跟随系统", "Follows the system by default"), tokens)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // null stands for following the system. Selection compares against null, but a click
            // sends language.orEmpty(), so choosing System passes an empty string to the action.
            listOf(null to uiText("跟随系统", "System"), "zh" to "中文", "en" to "English").forEach { (language, label) ->
                FilterChip(
                    selected = uiState.selectedUiLanguage == language,
                    onClick = { actions.onSelectUiLanguage(language.orEmpty()) },
                    label = { Text(label) },
                )
            }
        }
        SectionTitle(uiText("主动陪伴", "Proactive companion"), uiText("问候、重要日期与安静时段", "Greetings, special dates and quiet hours"), tokens)
        // The switch is disabled while a preferences save is in progress. The callback ignores the
        // new checked value, so the action decides the new paused state.
        ProactivePreferenceSwitch(
            label = uiText("暂停主动陪伴", "Pause proactive companion"),
            checked = uiState.proactivePaused,
            enabled = !uiState.isSavingProactivePreferences,
            tokens = tokens,
            onCheckedChange = { actions.onToggleProactivePaused() },
        )
        // Without stored preferences, the drafts start from the ProactivePreferences() defaults.
        val stored = uiState.proactivePreferences ?: ProactivePreferences()
        // This order fixes the indices used below: 0 gentle greeting, 1 holiday greetings, 2
        // holiday goal context, 3 cohort dates, 4 teacher_k12 tag, 5 doctor tag, 6 nurse tag, 7
        // personal dates. Keying remember on stored discards unsaved edits whenever a different
        // preferences value arrives.
        val drafts = remember(stored) {
            listOf(
                stored.gentleGreetingEnabled, stored.holidayGreetingsEnabled, stored.holidayGoalContextEnabled,
                stored.cohortDateGreetingsEnabled, "teacher_k12" in stored.audienceTags, "doctor" in stored.audienceTags,
                "nurse" in stored.audienceTags, stored.personalDateGreetingsEnabled,
            ).map { mutableStateOf(it) }
        }
        val region = remember(stored) { mutableStateOf(stored.schoolCalendarRegion) }
        val quietStart = remember(stored) { mutableStateOf(stored.quietHoursStart) }
        val quietEnd = remember(stored) { mutableStateOf(stored.quietHoursEnd) }
        // The drafts and times are remembered outside AnimatedVisibility, so hiding the form while
        // paused keeps them. Only a change in stored resets them.
        AnimatedVisibility(visible = !uiState.proactivePaused) {
            Column {
                // Argument order matters here: region sits between the teacher_k12 draft at index
                // 4 and the doctor draft at index 5.
                ThemeAndControlPanelVisibilityContent(
                    uiState, tokens, drafts[0], drafts[1], drafts[2], drafts[3], drafts[4], region,
                    drafts[5], drafts[6], drafts[7], actions, quietStart, quietEnd,
                )
            }
        }
        // While paused, the status line takes the form's place. It appears without the form's
        // animation.
        if (uiState.proactivePaused) {
            Text(uiState.proactivePreferencesStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
