package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun TurnOnButton(model: AvatarViewModel, tokens: AppThemeTokens) {
    // Disabled while a save is running, so repeated taps cannot start duplicate saves.
    TextButton(
        onClick = { model.saveProactivePreferences(true) },
        enabled = !model.isSavingProactivePreferences
    ) {
        // The label is given in both languages and uiText picks one.
        Text(
            uiText("开启", "Turn on"),
            color = tokens.text,
            fontWeight = FontWeight.Bold
        )
    }
}
