/*
 * Builds the app's root from AvatarViewModel state: a Material colour scheme from the theme
 * tokens, a subtree rebuilt whenever the display language changes, and a chain of when-branches
 * that shows the first gate still unmet. Past the gates, AppScaffold keeps the NavController and
 * model.selectedTab in step both ways. A bottom-bar click writes the tab, and an effect turns that
 * into navigation. Arriving at a route runs tabSelectionEffect for it. A global layout listener
 * tracks the soft keyboard for chatFocusEffect. Lifecycle and layout observers live in
 * DisposableEffects whose results come from helper disposables.
 */
package com.obtenor.android

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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
 * The app's root: the selected theme, then the gates in order (minor protection, required legal
 * consent, the privacy lock, the standalone sign-in, the first meeting), then the main scaffold
 * with the four tabs in the bottom bar and the current tab's page above it.
 */
@Composable
fun ObteNorApp(model: AvatarViewModel) {
    val tokens = model.selectedTheme.tokens
    ThemeSystemBars(tokens)
    // Only background, surface and onSurface come from the tokens; every other scheme colour keeps
    // the library default for dark or light.
    val colors = if (tokens.isDark) darkColorScheme(background = tokens.background, surface = tokens.surface, onSurface = tokens.text)
    else lightColorScheme(background = tokens.background, surface = tokens.surface, onSurface = tokens.text)
    MaterialTheme(colorScheme = colors) {
        // uiText is not state: a new display language recomposes the whole tree.
        key(model.selectedUiLanguage) {
            // It sits inside key, so a language change disposes its DisposableEffect and sets it
            // up again.
            SystemMinorProtectionWatch(model)
            // Null when the context is not a MainActivity; the safe call below then starts
            // nothing.
            val activity = LocalContext.current as? MainActivity
            // Runs on first composition and whenever the consent flag changes. A language change
            // re-creates it as well, and it calls the activity only while consent is accepted.
            LaunchedEffect(model.legalRequiredAccepted) { if (model.legalRequiredAccepted) activity?.startConsentedActivityServices() }
            when {
                // Order matters: minor protection is checked first, so it covers even the consent
                // screen. Consent is checked before the privacy lock.
                model.isMinorProtectionActive() -> MinorProtectionScreen(model, tokens, protectedRoot = true)
                // Either missing required consent or a newer policy still awaiting acceptance
                // shows the consent screen.
                !model.legalRequiredAccepted || model.legalPolicyUpdatePending -> LegalConsentScreen(model, tokens)
                else -> PrivacyLockGate(model, tokens) { SignInOrOnboardingOrTabs(model, tokens) }
            }
        }
    }
}

/** The system minors mode is watched while the app is started, whichever gate shows. */
@Composable
private fun SystemMinorProtectionWatch(model: AvatarViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh watcher and observer.
    DisposableEffect(lifecycleOwner) {
        // The watcher reports changes straight into the view model through this bound reference.
        val system = SystemMinorProtection(context, model::applySystemMinorProtection)
        // A newly added observer is brought up to the owner's current state, so an owner that has
        // already started starts the watch at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) system.start()
            if (event == Lifecycle.Event.ON_STOP) system.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This last expression is the effect's dispose result. It receives the owner, the observer
        // and the watcher.
        SystemMinorProtectionDisposable(lifecycleOwner, observer, system)
    }
}

/** Past the privacy lock: the standalone sign-in, then the first meeting, then the tabs. */
@Composable
private fun SignInOrOnboardingOrTabs(model: AvatarViewModel, tokens: AppThemeTokens) {
    // A policy link opened from sign-in. While it is set, the policy page replaces this whole
    // branch, and back clears it.
    var policyUrl by remember { mutableStateOf<String?>(null) }
    val url = policyUrl
    // The onboarding language is read from uiText by asking it to choose between two marker
    // strings.
    val isEnglish = uiText("zh", "en") == "en"
    // Priority: the policy page, then the standalone sign-in, then naming onboarding, and
    // otherwise the tabs.
    when {
        url != null -> InAppPolicyPageWithBack(url, tokens) { policyUrl = null }
        model.showStandaloneAuthEntry -> AccountSignInScreen(
            state = AccountSignInState(
                sendingCode = model.isRequestingRegistrationCode,
                signingIn = model.isLoggingInAccount || model.isRegisteringAccount,
                resetting = model.isRequestingPasswordReset,
                resendSeconds = model.verificationCountdownSeconds("auth_sms"),
                resetResendSeconds = model.verificationCountdownSeconds("auth_password_reset"),
                codeSentTo = model.smsAuthCodeSentTo,
                status = model.accountSaveStatus,
            ),
            tokens = tokens,
            onRequestCode = model::requestSmsAuthenticationCode,
            onConfirmCode = model::confirmSmsAuthenticationCode,
            onPasswordSignIn = model::loginAccount,
            onRequestResetCode = model::requestPasswordResetCode,
            onResetPassword = model::confirmPasswordReset,
            onOpenPolicy = { privacy -> policyUrl = documentUrl(if (privacy) AccountSection.PrivacyPolicy else AccountSection.About) },
            onNotNow = model::dismissStandaloneAuthEntry,
        )
        model.namingOnboardingVisible -> {
            // A picked image goes to saveCustomAvatar; the picker is keyed by the runtime URL and
            // account id.
            val pickPhoto = rememberAvatarPhotoPicker(avatarOwnerKey(model.runtimeBaseUrl, model.accountUserId), tokens) { model.saveCustomAvatar(it) }
            // Skipping everything continues naming with an empty name and skipAll set, while
            // finishing calls finishFirstMeeting.
            NamingOnboarding(
                identityKey = model.accountUserId,
                initialPage = model.namingOnboardingStep,
                preferredName = model.namingPreferences?.preferredName.orEmpty(),
                companionName = model.companionDisplayName,
                avatarPath = model.localAvatarPath,
                avatarChoices = { SettingsButton(uiText("选择图片", "Choose picture"), tokens, !model.isSavingNamingPreferences, pickPhoto) },
                guest = model.isGuestMode,
                guestNameLocked = model.guestDisplayNameLocked,
                busy = model.isSavingNamingPreferences,
                error = model.namingError,
                tokens = tokens,
                isEnglish = isEnglish,
                onFinish = model::finishFirstMeeting,
                onSkipAll = { model.continueNaming("", skipAll = true) },
            )
        }
        else -> AppScaffold(model, tokens)
    }
}

/**
 * The main shell: it syncs the back stack with the selected tab, tracks the keyboard for chat
 * focus, and adds the update prompt.
 */
@Composable
private fun AppScaffold(model: AvatarViewModel, tokens: AppThemeTokens) {
    val navController = rememberNavController()
    // Null until the NavHost has set its graph, which is why the tab effect below waits for it.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val isChatRoute = route == AppTab.Chat.route
    // The graph is set once the NavHost has been composed; until then its start is the selected tab.
    LaunchedEffect(model.selectedTab) { if (route != null) navigateToSelectedTab(route, model, navController) }
    // Each route change that matches one of the four tabs runs that tab's selection effect; other
    // routes are ignored.
    LaunchedEffect(route) {
        val tab = listOf(AppTab.Chat, AppTab.Memory, AppTab.Goal, AppTab.Account).firstOrNull { it.route == route }
        if (tab != null) tabSelectionEffect(isChatRoute, model, tab)
    }
    val view = LocalView.current
    // Written by the layout listener below, and a change restarts the chat focus effect.
    var keyboardVisible by remember { mutableStateOf(false) }
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect().also { view.getWindowVisibleDisplayFrame(it) }
            // The keyboard counts as open when the covered height, root height minus the visible
            // frame's bottom, exceeds a quarter of the root height. For example, with a root of
            // 2400px and a bottom of 1500, 900 > 600, so it is open; with a bottom of 2300, 100 <
            // 600, so it is not.
            keyboardVisible = view.rootView.height - visible.bottom > view.rootView.height / 4
        }
        // This runs on every global layout pass, so the flag follows the keyboard as it opens and
        // closes.
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        LayoutListenerDisposable(view, listener)
    }
    // Restarts whenever chat is entered or left, or the keyboard shows or hides.
    LaunchedEffect(isChatRoute, keyboardVisible) { chatFocusEffect(isChatRoute, keyboardVisible, model) }
    // A navigation link a guest followed waits behind the sign-in; it opens once the sign-in has completed.
    LaunchedEffect(model.authCompletionSequence) { model.resumeConversationNavigation() }
    // On tech themes the transparent container lets what is drawn behind the scaffold show
    // through; other themes paint the theme background.
    Scaffold(
        containerColor = if (tokens.isTech) Color.Transparent else tokens.background,
        bottomBar = { AppBottomBar(model, tokens) },
    ) { padding ->
        NavHostScaffoldContent(padding, tokens, navController, model)
    }
    // The prompt appears only when a release is known and showAppUpdatePrompt is set.
    model.latestAndroidRelease?.takeIf { model.showAppUpdatePrompt }?.let { AppUpdatePromptDialog(model, it, tokens) }
}

@Composable
private fun AppBottomBar(model: AvatarViewModel, tokens: AppThemeTokens) {
    // Selection is read from model.selectedTab, not from the back stack, and a click only writes
    // the model.
    NavigationBar(containerColor = tokens.panel) {
        listOf(
            Triple(AppTab.Chat, AppIcon.ChatNav, AppIcon.ChatSelected),
            Triple(AppTab.Memory, AppIcon.MemoryNav, AppIcon.MemorySelected),
            Triple(AppTab.Goal, AppIcon.GoalNav, AppIcon.GoalSelected),
            Triple(AppTab.Account, AppIcon.AccountNav, AppIcon.AccountSelected),
        ).forEach { (tab, icon, selectedIcon) ->
            val selected = model.selectedTab == tab
            // Only the Goal and Memory tabs carry counts, and a count of zero or less shows no
            // badge.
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
                        // Color.Unspecified draws the drawable's own colours rather than tinting
                        // it. The description is null because the label names the tab.
                        Icon(painterResource((if (selected) selectedIcon else icon).resId), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
                    }
                },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(selectedTextColor = tokens.text, unselectedTextColor = tokens.muted, indicatorColor = tokens.soft),
            )
        }
    }
}
