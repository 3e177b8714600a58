package com.obtenor.android

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * The app's root: the selected theme, then the main scaffold with the four tabs in the bottom bar
 * and the current tab's page above it.
 */
@Composable
fun ObteNorApp(model: AvatarViewModel) {
    val tokens = model.selectedTheme.tokens
    ThemeSystemBars(tokens)
    val colors = if (tokens.isDark) darkColorScheme(background = tokens.background, surface = tokens.surface, onSurface = tokens.text)
    else lightColorScheme(background = tokens.background, surface = tokens.surface, onSurface = tokens.text)
    MaterialTheme(colorScheme = colors) {
        // uiText is not state: a new display language recomposes the whole tree.
        key(model.selectedUiLanguage) {
            AppScaffold(model, tokens)
        }
    }
}

@Composable
private fun AppScaffold(model: AvatarViewModel, tokens: AppThemeTokens) {
    val navController = rememberNavController()
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val isChatRoute = route == AppTab.Chat.route
    // The graph is set once the NavHost has been composed; until then its start is the selected tab.
    LaunchedEffect(model.selectedTab) { if (route != null) navigateToSelectedTab(route, model, navController) }
    LaunchedEffect(route) {
        val tab = listOf(AppTab.Chat, AppTab.Memory, AppTab.Goal, AppTab.Account).firstOrNull { it.route == route }
        if (tab != null) tabSelectionEffect(isChatRoute, model, tab)
    }
    val view = LocalView.current
    var keyboardVisible by remember { mutableStateOf(false) }
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect().also { view.getWindowVisibleDisplayFrame(it) }
            keyboardVisible = view.rootView.height - visible.bottom > view.rootView.height / 4
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        LayoutListenerDisposable(view, listener)
    }
    LaunchedEffect(isChatRoute, keyboardVisible) { chatFocusEffect(isChatRoute, keyboardVisible, model) }
    Scaffold(
        containerColor = if (tokens.isTech) Color.Transparent else tokens.background,
        bottomBar = { AppBottomBar(model, tokens) },
    ) { padding ->
        NavHostScaffoldContent(padding, tokens, navController, model)
    }
}

@Composable
private fun AppBottomBar(model: AvatarViewModel, tokens: AppThemeTokens) {
    NavigationBar(containerColor = tokens.panel) {
        listOf(
            Triple(AppTab.Chat, AppIcon.ChatNav, AppIcon.ChatSelected),
            Triple(AppTab.Memory, AppIcon.MemoryNav, AppIcon.MemorySelected),
            Triple(AppTab.Goal, AppIcon.GoalNav, AppIcon.GoalSelected),
            Triple(AppTab.Account, AppIcon.AccountNav, AppIcon.AccountSelected),
        ).forEach { (tab, icon, selectedIcon) ->
            val selected = model.selectedTab == tab
            val badge = when (tab) {
                AppTab.Goal -> model.goalTabBadgeCount
                AppTab.Memory -> model.relationshipMemoryBadge.pendingCount
                else -> 0
            }
            NavigationBarItem(
                selected = selected,
                onClick = { model.selectedTab = tab },
                icon = {
                    BadgedBox(badge = { if (badge > 0) Badge { Text(badge.toString()) } }) {
                        Icon(painterResource((if (selected) selectedIcon else icon).resId), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
                    }
                },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(selectedTextColor = tokens.text, unselectedTextColor = tokens.muted, indicatorColor = tokens.soft),
            )
        }
    }
}
