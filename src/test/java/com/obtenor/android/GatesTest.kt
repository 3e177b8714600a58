/*
 * Robolectric tests for the gates and onboarding that MainActivity shows at launch, each running
 * against a fresh RuntimeStub that start prepares and stop closes. Most tests seed the device
 * state (signed in, legal terms accepted, hardware or settings shadows), call launch to start the
 * activity and obtain its AvatarViewModel, and then act through the Compose UI or call the view
 * model directly inside onActivity. Results are checked on screen, in the view model, in shared
 * preferences, in the stub's state and request log, and on the activity window. Two tests exercise
 * MinorProtectionStore and SystemMinorProtection without going through any screen.
 */
package com.obtenor.android

import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The launch gates and onboarding: legal consent, first meeting, minor protection, privacy lock, theme and language. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    /**
     * Null when a test never launches, and then stop skips closing it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * onActivity runs its block on the main thread before it returns, so model is assigned by the
     * time it is returned; the scenario is kept so that stop can close it.
     */
    private fun launch(): AvatarViewModel {
        val launched = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        lateinit var model: AvatarViewModel
        launched.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        return model
    }

    /**
     * substring is passed to onAllNodesWithText as its second argument.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstLaunchAcceptsTheTermsThenOffersSignInAndStartsServicesAndAGuestMeetsTheCompanion() {
        // Nothing is seeded, so the first screen is the legal consent gate.
        val model = launch()
        compose.onNodeWithText("Privacy Policy").performClick()
        compose.onNodeWithText("https://mail.example/legal/privacy").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithContentDescription("I have read and agree to Terms of Service and Privacy Policy").performClick()
        compose.onNodeWithText("Agree and continue").performClick()
        // Once consent is given, the sign-in offer appears; by then the consent preference is
        // saved and the reminder notification channel exists.
        waitForText("Not now")
        assertTrue(TestDevice.prefs.getBoolean("legal_required_accepted", false))
        val notifications = TestDevice.context.getSystemService(NotificationManager::class.java)!!
        assertTrue(notifications.getNotificationChannel(REMINDER_CHANNEL_ID) != null)
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Let's meet").performClick()
        compose.onNodeWithContentDescription("How I address you").performTextInput("阿明")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Start chatting").performClick()
        waitForText("我的")
        assertEquals("阿明", model.guestDisplayName)
        assertTrue(TestDevice.prefs.getBoolean("naming_guest_completed", false))
    }

    @Test
    fun firstMeetingSavesBothNamesOnTheStub() {
        // namingDone = false leaves the first-meeting flow pending for this signed-in account.
        val account = TestDevice.signIn(stub, namingDone = false)
        launch()
        waitForText("Let's meet")
        compose.onNodeWithText("Let's meet").performClick()
        compose.onNodeWithContentDescription("How I address you").performTextInput("阿明")
        // Text replacement, so whatever the field already held is overwritten.
        compose.onNodeWithContentDescription("How you call me").performTextReplacement("星星")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Start chatting").performClick()
        waitForText("我的")
        val naming = stub.state.user(account.userId, account.memoryScope)!!.naming
        // The stub's naming record must hold both names and a status of completed.
        assertEquals(listOf("阿明", "星星", "completed"), listOf(naming.preferredName, naming.companionName, naming.status))
    }

    @Test
    fun guardianPinLocksTheAppUntilTheRightPinIsEntered() {
        TestDevice.signIn(stub)
        val model = launch()
        // runBlocking waits for the suspend call to finish, and a null result means the PIN was
        // accepted.
        scenario!!.onActivity { runBlocking { assertNull(model.enableMinorProtection("246810", "246810")) } }
        compose.onNodeWithText("未成年保护模式").assertExists()
        // The lock screen has a single editable node, the PIN field.
        compose.onNode(hasSetTextAction()).performTextInput("111111")
        compose.onNodeWithText("验证 PIN 并退出").performScrollTo().performClick()
        waitForText("PIN 不正确", substring = true)
        compose.onNode(hasSetTextAction()).performTextReplacement("246810")
        compose.onNodeWithText("验证 PIN 并退出").performScrollTo().performClick()
        waitForText("我的")
        // The protection is off in the view model once the right PIN is entered.
        assertFalse(model.isMinorProtectionActive())
    }

    @Test
    fun privacyLockLocksWhenTheScreenGoesOffAndBiometricsUnlock() {
        // The biometric shadow must report that authentication is possible before launch.
        Shadow.extract<ShadowBiometricManager>(TestDevice.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        TestDevice.signIn(stub)
        val model = launch()
        scenario!!.onActivity { model.trySetPrivacyLockEnabled(true) }
        // Waits for the UI to settle before it checks the window flag.
        compose.waitForIdle()
        // With the privacy lock enabled, the window carries FLAG_SECURE.
        scenario!!.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
        TestDevice.context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Runs the posted broadcast delivery so that the lock takes effect before the assertion.
        ShadowLooper.idleMainLooper()
        compose.onNodeWithText("Privacy lock is on").assertExists()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("我的")
        assertFalse(model.privacyLocked)
    }

    @Test
    fun chosenLanguageAndThemeShowAtOnceAndStayForTheNextLaunch() {
        val model = launch()
        // Both are selected at once; with zh, the consent button shows its Chinese label right
        // away.
        scenario!!.onActivity { model.selectUiLanguage("zh"); model.selectTheme(AppUiTheme.Obsidian) }
        compose.onNodeWithText("同意并继续").assertExists()
        // A fresh launch has to restore both choices from storage, since nothing is kept in memory
        // between the two scenarios.
        scenario!!.close()
        val next = launch()
        compose.onNodeWithText("同意并继续").assertExists()
        assertEquals(AppUiTheme.Obsidian.key, next.selectedTheme.key)
    }

    @Test
    fun choosingALanguageKeepsItsPageOpen() {
        // Consent is accepted beforehand, so the launch goes straight to the main tabs.
        TestDevice.acceptLegal()
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("Language & Companion").performScrollTo().performClick()
        compose.onNodeWithText("中文").performClick()
        // After the switch, the language page is still open and shows its heading in Chinese.
        compose.onNodeWithText("显示语言").assertExists()
    }

    // Rules the gates rest on.

    @Test
    fun anOlderAcceptedPolicyVersionAsksAgainAndTheNewConsentIsRecorded() {
        // Signed in with an accepted policy version older than the app's current one.
        TestDevice.signIn(stub, policyVersion = "2026-01-01")
        val model = launch()
        assertFalse(model.legalRequiredAccepted)
        compose.onNodeWithText("Our policies were updated", substring = true).assertExists()
        compose.onNodeWithContentDescription("I have read and agree to Terms of Service and Privacy Policy").performClick()
        compose.onNodeWithText("Agree and continue").performClick()
        waitForText("我的")
        assertTrue("POST /consents" in stub.requestLog)
        // The stored version is updated to the current policy version after the new consent.
        assertEquals("2026-10-26-store-v2", TestDevice.prefs.getString("legal_policy_version", null))
    }

    @Test
    fun fiveWrongPinsStartACooldownThatRefusesEvenTheRightPin() {
        // The store is driven directly, without the UI.
        val store = MinorProtectionStore(TestDevice.context)
        assertNull(store.enable("135790", "135790"))
        // The first four wrong PINs each return the plain wrong-PIN message.
        repeat(4) { assertEquals("PIN 不正确。连续 5 次错误后将暂停重试。", store.disable("000000")) }
        // The fifth wrong PIN, whose result is not checked, starts the cooldown.
        store.disable("000000")
        assertTrue(store.cooldownSeconds() in 1..30)
        // During the cooldown the correct PIN is refused with a wait message, and protection stays
        // enabled.
        assertTrue(store.disable("135790")!!.contains("秒后重试"))
        assertTrue(store.enabled)
    }

    @Test
    fun privacyLockWaitsOutTheGracePeriodBeforeLocking() {
        TestDevice.signIn(stub)
        val model = launch()
        // The lock is enabled with a 30-second grace period.
        scenario!!.onActivity { model.trySetPrivacyLockEnabled(true); model.trySetPrivacyLockGraceSeconds(30) }
        fun away(seconds: Long) {
            // STARTED without RESUMED stands for the app being away while the clock moves forward.
            scenario!!.moveToState(Lifecycle.State.STARTED)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            scenario!!.moveToState(Lifecycle.State.RESUMED)
        }
        // A 20-second absence is under the 30-second grace, so the app stays unlocked.
        away(20)
        assertFalse(model.privacyLocked)
        // A further 31 seconds away locks the app.
        away(31)
        assertTrue(model.privacyLocked)
    }

    @Test
    fun systemMinorsModeIsReadOnVivoOnlyAndOffersNoPinWayOut() {
        // Both secure settings are set to 1 before the manufacturer is chosen.
        Settings.Secure.putInt(TestDevice.context.contentResolver, "minors_mode", 1)
        Settings.Secure.putInt(TestDevice.context.contentResolver, "minors_mode_enabled", 1)
        ShadowBuild.setManufacturer("Google")
        // For a non-vivo manufacturer the reader returns Unknown even though the settings are on.
        assertEquals(SystemMinorProtectionState.Unknown, SystemMinorProtection(TestDevice.context) {}.read())
        ShadowBuild.setManufacturer("vivo")
        TestDevice.acceptLegal()
        launch()
        compose.onNodeWithText("系统未成年人模式：已开启", substring = true).assertExists()
        // No editable node appears, so there is no PIN field to leave this mode.
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }
}
