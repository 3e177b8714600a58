/*
 * Fills the scaffold's padded area with a surface, a navigation host that maps each tab route to
 * its screen, and an optional read-only conversation view.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
internal fun NavHostScaffoldContent(
    padding: PaddingValues,
    tokens: AppThemeTokens,
    navController: NavHostController,
    model: AvatarViewModel
) {
    Surface(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .then(if (tokens.isTech) techAuraBackground(Modifier, tokens) else Modifier),
        color = if (tokens.isTech) Color.Transparent else tokens.background
    ) {
        NavHost(
            navController = navController,
            startDestination = model.selectedTab.route,
            modifier = Modifier.fillMaxSize()
        ) {
            composable(AppTab.Chat.route) { ChatTab(model, tokens) }
            composable(AppTab.Memory.route) { MemoryTab(model, tokens) }
            composable(AppTab.Goal.route) { GoalTab(model, tokens) }
            composable(AppTab.Account.route) { AccountTab(model, tokens) }
        }
        // Shown only while navigationReadOnly is non-null; placed after the host in the surface,
        // so it draws above the current tab.
        model.navigationReadOnly?.let { request ->
            ConversationNavigationReadOnly(request, model, tokens)
        }
    }
}
