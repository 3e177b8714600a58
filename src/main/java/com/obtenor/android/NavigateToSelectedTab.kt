/*
 * Navigates to the model's selected tab unless it is already the current route.
 */
package com.obtenor.android

import androidx.navigation.NavHostController

internal suspend fun navigateToSelectedTab(
    currentRoute: String?,
    model: AvatarViewModel,
    navController: NavHostController
) {
    if (currentRoute != model.selectedTab.route) navController.navigate(model.selectedTab.route) {
        // Pops back to chat and saves the popped state, so restoreState can bring it back.
        popUpTo(AppTab.Chat.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
