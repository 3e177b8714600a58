/*
 * Button that saves the proactive preferences with their first two arguments set to true.
 */
package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun TurnOnButton(model: AvatarViewModel, tokens: AppThemeTokens) {
    TextButton(
        onClick = { (model.proactivePreferences ?: ProactivePreferences()).run { model.saveProactivePreferences(true, true, holidayGreetingsEnabled, holidayGoalContextEnabled, audienceTags, schoolCalendarRegion, cohortDateGreetingsEnabled, personalDateGreetingsEnabled, quietHoursStart, quietHoursEnd) } },
        enabled = !model.isSavingProactivePreferences
    ) {
        Text(
            uiText("开启", "Turn on"),
            color = tokens.text,
            fontWeight = FontWeight.Bold
        )
    }
}
