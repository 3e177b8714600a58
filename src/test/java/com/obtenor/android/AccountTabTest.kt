/*
 * Drives MainActivity under Robolectric through the account tab's jobs and checks each one both on
 * screen and in the RuntimeStub's state, request log and outbox. The jobs are SMS and password
 * sign-in, password reset, session expiry, invite registration, web login by QR content, phone and
 * email binding, deletion and restore, naming, device permissions and back navigation.
 * Verification codes are never guessed: each one is read back from the stub's outbox for the
 * number or address it was sent to. The helpers find nodes by their visible text and scroll a lazy
 * list when the node is not yet composed. Waits poll for up to ten seconds, and many of them idle
 * the main looper so that posted work and server replies can land.
 */
package com.obtenor.android

import org.robolectric.shadows.ShadowLooper
import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import com.obtenor.stub.RuntimeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account tab's jobs, each as a person does it from MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
class AccountTabTest {
    /**
     * The rule launches nothing itself; ActivityScenario starts the activity, and the rule only
     * finds nodes and waits on them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own stub prepared
     * against the test context.
     */
    private val stub: RuntimeStub = AppHost.prepare(TestDevice.context)
    /**
     * Stays null until a test launches, so stop closes a scenario only when one exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        // The activity is closed before the stub that it talks to.
        scenario?.close()
        stub.close()
    }

    /**
     * Every flow starts from the tab labelled "我的".
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("我的")
    }

    private fun click(text: String) {
        // The wait ends when an enabled node with exactly this text exists, or when a scrollable
        // list could scroll to the text; in the second case the node may still be disabled.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() || scrollTo(text) }
        // A failed scroll is ignored and the click goes ahead; onNodeWithText throws if more than
        // one node carries the text.
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }

    /**
     * Gives false when no single node offers scroll-to-index, or when that list has no item with
     * the text, because onNode and the scroll both throw in those cases.
     */
    private fun scrollTo(text: String): Boolean = runCatching {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }.isSuccess

    /**
     * The field is found by its label and its whole content is replaced, so typing twice leaves
     * only the second value.
     */
    private fun type(label: String, value: String) {
        scrollTo(label)
        compose.onNodeWithText(label).performTextReplacement(value)
    }

    /** A new sign-in opens the naming onboarding first; set it aside and look at the account tab. */
    private fun skipNamingThenSeeAccount() {
        // After a new sign-in the naming onboarding opens, and this button dismisses it.
        click("Set up later")
        click("我的")
        waitFor("Security, sync, and account management")
    }

    /**
     * Matches by substring, unlike click, so a longer sentence that contains the text also ends
     * the wait.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A person taps after the account loads that the launch and the last tap started have landed (the security check holds taps, a naming load resets the first meeting). */
    private fun waitForAccountLoads() {
        // lateinit because the value is only assigned inside the onActivity callback.
        lateinit var model: AvatarViewModel
        // ViewModelProvider on the activity returns the same activity-scoped AvatarViewModel that
        // the screen uses.
        scenario!!.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        // Each poll runs the looper's pending callbacks so the two busy flags can clear.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !model.isAccountSecurityBusy && !model.isLoadingNamingPreferences }
    }

    @Test
    fun signsInBySmsCodeFromTheAccountTab() {
        // Consent comes before the launch; AppStartTest shows that without it no service call
        // starts.
        TestDevice.acceptLegal()
        launch()
        click("Account Settings")
        click("Sign in")
        type("Phone number", "13800138000")
        click("I have read and agree to ")
        click("Get code")
        // The code exists only after the app's request has reached the stub and the stub has
        // logged a message for this number.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.outbox.latestCode("13800138000") != null }
        type("6-digit code", stub.outbox.latestCode("13800138000")!!)
        click("Sign in")
        skipNamingThenSeeAccount()
    }

    @Test
    fun resetsThePasswordBySmsThenSignsInWithIt() {
        // The account exists on the stub only, and the device stays signed out until the flow
        // below signs in.
        stub.signIn("walker", "secret-pass")
        // Gives walker a phone number so that the reset can be requested by that number.
        synchronized(stub.state) { stub.state.userByAccountName("walker")!!.phone = "13700137000" }
        openSignIn()
        click("Use account ID")
        click("Forgot password?")
        type("Username, email or mobile", "13700137000")
        click("Get code")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.outbox.latestCode("13700137000") != null }
        type("Verification code", stub.outbox.latestCode("13700137000")!!)
        type("New password", "lantern-77")
        type("Confirm new password", "lantern-77")
        // Requiring a click action picks the button and not the page title that reads the same.
        compose.onNode(hasText("Reset password") and hasClickAction()).performScrollTo().performClick()
        // The request log, not the screen, shows that the confirm call reached the stub.
        compose.waitUntil(10_000) { "POST /auth/password-reset/sms/confirm" in stub.requestLog }
        click("Back to sign-in")
        type("Account ID", "walker")
        type("Password", "lantern-77")
        click("I have read and agree to ")
        click("Sign in")
        skipNamingThenSeeAccount()
    }

    @Test
    fun anExpiredSessionSignsOut() {
        TestDevice.signIn(stub)
        // Replaces the stored token with one the stub never issued, so the first authenticated
        // call is refused.
        AccountAccessTokenVault.write(TestDevice.context, "expired-token")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Launched directly, not through launch(), because the phone sign-in prompt shows first
        // and has to be dismissed with "Not now".
        waitFor("Phone sign-in")
        click("Not now")
        click("我的")
        click("Account Settings")
        waitFor("Your sign-in has expired. Please sign in again.")
    }

    @Test
    fun registersWithAnInviteCode() {
        TestDevice.acceptLegal()
        launch()
        click("Account Settings")
        click("Register")
        type("Username", "newcomer")
        type("Password", "lantern-42")
        type("Confirm password", "lantern-42")
        type("Beta invite code", "BETA-1")
        // The full consent sentence is matched here, whereas other flows match its prefix.
        click("I have read and agree to the Terms and the Privacy Policy")
        click("Register with invite code")
        skipNamingThenSeeAccount()
        // The stub holds a user under the chosen account name.
        assertEquals("newcomer", stub.state.userByAccountName("newcomer")?.accountName)
    }

    @Test
    fun approvesAWebLoginByPastedQrContent() {
        val account = TestDevice.signIn(stub)
        // Camera permission is granted on the application before Scan is opened; the flow then
        // pastes the QR text instead of scanning.
        shadowOf(TestDevice.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        // The session supplies both the text to paste and the id that is checked afterwards.
        val web = stub.createQrLoginSession("Office PC")
        launch()
        click("Account Settings")
        click("Scan")
        click("Paste scan content")
        type("Web scan content", web.qrText)
        click("Recognize")
        waitFor("Office PC")
        click("Approve login")
        waitFor("Web is signed in and bound to this account.")
        // The approval is recorded against this device's signed-in user.
        assertEquals(account.userId, stub.state.qrSessions[web.sessionId]?.approvedBy?.userId)
    }

    @Test
    fun bindsPhoneAndEmailDeletesByCodeThenRestores() {
        TestDevice.signIn(stub)
        launch()
        click("Account Settings")
        // The account-security check holds taps while it runs, so typing waits until it and the
        // naming load finish.
        waitForAccountLoads()
        type("New mobile number", "13900139000")
        click("Get SMS code")
        waitFor("Verification code sent")
        type("SMS code", stub.outbox.latestCode("13900139000")!!)
        click("Bind phone")
        waitFor("Mobile verification is complete")
        type("Email", "me@example.org")
        click("Authorize by phone")
        waitFor("Authorization code sent")
        // The authorization code also goes to the phone number, so latestCode now returns this
        // newer code and not the bind code.
        type("Authorization code", stub.outbox.latestCode("13900139000")!!)
        click("Confirm")
        waitFor("Mobile authorization confirmed")
        click("Get email code")
        // The first wait shows that the email code was sent; the second shows that the app has
        // taken the reply and swapped the label for its countdown.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.outbox.latestCode("me@example.org") != null }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Get email code")).fetchSemanticsNodes().isEmpty() }
        // A tap during the countdown sends no second code.
        compose.onAllNodes(hasText("Resend in", substring = true)).onLast().performClick()
        waitForAccountLoads()
        // Exactly one bind request, so the tap made during the countdown sent nothing.
        assertEquals(1, stub.requestLog.count { it == "POST /auth/account/email/bind/request" })
        type("Email code", stub.outbox.latestCode("me@example.org")!!)
        click("Bind email")
        waitFor("Recovery email is bound and verified.")
        click("Deletion")
        click("Get deletion code")
        // Waits by the message's purpose, because the phone number already has older codes in the
        // outbox.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.outbox.messages.any { it.purpose == "account_delete" } }
        // The app has taken the reply once the button shows its countdown instead of its label.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Get deletion code")).fetchSemanticsNodes().isEmpty() }
        type("Deletion code", stub.outbox.latestCode("13900139000")!!)
        click("Request deletion")
        // tester is the account that TestDevice.signIn created, and its password appears at the
        // restore step.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.state.userByAccountName("tester")?.status == "deletion_pending" }
        // After the deletion request the sign-in prompt shows; "Not now" dismisses it before the
        // restore form is reached.
        click("Not now")
        click("我的")
        click("Account Settings")
        type("Username", "tester")
        type("Password", "secret-pass")
        click("Restore account")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.state.userByAccountName("tester")?.status == "active" }
        click("Log out")
        // Logging out clears the stored token and sets account_mode to the Guest key.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); AccountAccessTokenVault.read(TestDevice.context).isBlank() }
        assertEquals(AccountMode.Guest.key, TestDevice.prefs.getString("account_mode", null))
        waitFor("Phone sign-in")
    }

    @Test
    fun renamesTheCompanion() {
        TestDevice.signIn(stub)
        launch()
        // The edit button has no text, so it is found by the accessibility label of its click
        // action.
        compose.onNode(SemanticsMatcher("edits the companion name") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Edit companion name" }).performClick()
        type("Companion name", "阿星")
        click("Save companion name")
        // The stub must hold the new name before the screen is checked for it.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.state.userByAccountName("tester")?.naming?.companionName == "阿星" }
        waitFor("阿星")
        // Back from the Names page (its round back button sits beside the title) to the account list.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Names"))).performClick()
        click("Account Settings")
        type("Display name", "小明")
        click("Save display name")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); stub.state.userByAccountName("tester")?.displayName == "小明" }
    }

    @Test
    fun meetsTheCompanionAgainFromTheNamesPage() {
        TestDevice.signIn(stub)
        launch()
        compose.onNode(SemanticsMatcher("edits the companion name") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Edit companion name" }).performClick()
        // A naming load that lands late resets the first meeting, so the tap waits for that load
        // to finish.
        waitForAccountLoads()
        click("First meeting")
        waitFor("Let's meet")
    }

    @Test
    fun aGuestSignsInFromTheGuestCard() {
        stub.signIn("walker", "secret-pass")
        TestDevice.acceptLegal()
        launch()
        // The guest card takes the account name as its hash ID and the password as its session ID.
        type("User hash ID", "walker")
        type("Session ID", "secret-pass")
        // More than one node shows this consent sentence, so the first one is tapped.
        compose.onAllNodesWithText("I have read and agree to the Terms and the Privacy Policy").onFirst().performScrollTo().performClick()
        click("Login CloudPoint")
        skipNamingThenSeeAccount()
    }

    @Test
    fun deviceSectionAsksForNotificationsAndOpensTheirSettings() {
        TestDevice.acceptLegal()
        launch()
        click("Device & Permissions")
        click("Allow notifications")
        // Only the notification permission is requested, with nothing else alongside it.
        scenario!!.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList()) }
        click("Notification settings")
        // The settings tap starts the app-notification settings screen.
        scenario!!.onActivity { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivity?.action) }
    }

    @Test
    fun systemBackLeavesASectionPageForTheAccountList() {
        TestDevice.acceptLegal()
        launch()
        click("Device & Permissions")
        waitFor("Allow notifications")
        // Dispatches a system back press the way the device would.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Allow notifications")).fetchSemanticsNodes().isEmpty() }
        waitFor("Account Settings")
        // Back leaves the section for the list, and the activity stays open.
        scenario!!.onActivity { assertFalse(it.isFinishing) }
    }

    private fun openSignIn() {
        TestDevice.acceptLegal()
        launch()
        click("Account Settings")
        click("Sign in")
    }

    @Test
    fun codeNeedsConsent() {
        openSignIn()
        type("Phone number", "13800138000")
        // The number is valid, but without consent the button stays off.
        compose.onNodeWithText("Get code").assertIsNotEnabled()
        click("I have read and agree to ")
        compose.onNodeWithText("Get code").assertIsEnabled()
        click("Privacy Policy")
        // The policy link opens a page that shows the policy's address.
        waitFor("https://mail.example/legal/privacy")
    }

    @Test
    fun codeNeedsAMainlandMobileNumber() {
        openSignIn()
        click("I have read and agree to ")
        // An eleven-digit number starting with 12 keeps the button off, while one starting with 13
        // turns it on.
        type("Phone number", "12800138000")
        compose.onNodeWithText("Get code").assertIsNotEnabled()
        type("Phone number", "13800138000")
        compose.onNodeWithText("Get code").assertIsEnabled()
    }

    @Test
    fun resendWaitsForTheCountdown() {
        openSignIn()
        click("I have read and agree to ")
        type("Phone number", "13800138000")
        click("Get code")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Retry in", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // While the countdown runs, the resend button stays disabled.
        compose.onNode(hasText("Retry in", substring = true)).assertIsNotEnabled()
    }
}
