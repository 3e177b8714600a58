package com.obtenor.android

import org.robolectric.shadows.ShadowLooper
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account tab's settings panels, reached from MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsPanelsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private lateinit var account: RuntimeStub.Account
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(config: StubConfig = StubConfig(), admin: Boolean = false) {
        stub = AppHost.prepare(TestDevice.context, config)
        account = TestDevice.signIn(stub)
        if (admin) {
            TestDevice.prefs.edit().putString("account_mode", AccountMode.Admin.key).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("我的").performClick()
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun user() = stub.state.user(account.userId, account.memoryScope)!!

    @Test
    fun turnsGreetingsOnSetsQuietHoursSwitchesDiscoveryThenPauses() {
        launch()
        tap("Language & Companion")
        waitFor("Proactive greetings, public holiday, and special-date prompts are off.")
        tap("Turn on")
        waitFor("Proactive greeting settings saved.")
        assertTrue(synchronized(stub.state) { user().proactive.gentleGreetingEnabled })
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Quiet hours start"))
        compose.onNodeWithText("Quiet hours start").performScrollTo().performTextReplacement("23:30")
        tap("Save proactive settings")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); synchronized(stub.state) { user().proactive.quietHoursStart == "23:30" } }
        synchronized(stub.state) { assertTrue(user().proactive.gentleGreetingEnabled && user().proactive.holidayConsent == "enabled") }
        val discovery = "Discover relationship clues from conversations"
        // The stub starts with discovery on; the switch shows the stored value once the badge is read.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(discovery) and isOn()).fetchSemanticsNodes().isNotEmpty() }
        tap(discovery)
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); synchronized(stub.state) { !user().relationshipDiscoveryEnabled } }
        tap("Pause proactive companion")
        waitFor("Proactive companion is paused on every device.")
        assertTrue(synchronized(stub.state) { user().proactive.paused })
        assertTrue(compose.onAllNodesWithText("Save proactive settings").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sendsFeedbackWithAPickedScreenshot() {
        launch()
        tap("Feedback & Reports")
        compose.onNodeWithText("Details").performTextInput("The reminder list does not scroll")
        tap("Choose screenshot")
        val shot = File(TestDevice.context.cacheDir, "shot.png")
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario!!.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        }
        waitFor("Screenshot attached: shot.png")
        tap("Submit")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Your submission was received", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val feedback = synchronized(stub.state) { stub.state.feedback.values.single() }
        assertEquals("The reminder list does not scroll", feedback.content)
        assertEquals("shot.png", feedback.screenshots.single().first)
    }

    @Test
    fun readsAndDismissesSystemMessages() {
        launch()
        val id = stub.postSystemMessage(account.userId, account.memoryScope, "Service notice", "Maintenance tonight")
        tap("System Messages")
        waitFor("Maintenance tonight")
        // Newest first: the posted message lists above the welcome message of a new account.
        compose.onAllNodesWithText("Mark read")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); synchronized(stub.state) { user().systemMessages.single { it.id == id }.readAt != null } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Mark read").fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithText("Dismiss")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Maintenance tonight").fetchSemanticsNodes().isEmpty() }
        synchronized(stub.state) {
            assertTrue(user().systemMessages.single { it.id == id }.dismissed)
        }
    }

    private fun release(forced: Boolean = false) = JSONObject().put("ok", true).put("version_name", "0.7.0").put("version_code", 110)
        .put("apk_url", "https://downloads.invalid/app.apk").put("release_notes", JSONArray().put("Quieter reminders")).put("force_update", forced)

    @Test
    fun aCheckAtStartPromptsForTheNewerReleaseAndCheckForUpdatesOffersIt() {
        launch(StubConfig(latestRelease = release()))
        waitFor("New version V0.7.0")
        compose.onNodeWithText("Update").performClick()
        assertEquals("https://downloads.invalid/app.apk", shadowOf(TestDevice.context as Application).nextStartedActivity.dataString)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("New version V0.7.0").fetchSemanticsNodes().isEmpty() }
        tap("Version, updates, terms, and operator information")
        tap("Check for updates")
        waitFor("V0.7.0 is available")
        compose.onNodeWithText("· Quieter reminders").assertExists()
        compose.onNodeWithText("Download update").assertExists()
    }

    @Test
    fun aDismissedReleaseIsNotPromptedAgainUnlessTheUpdateIsForced() {
        launch(StubConfig(latestRelease = release()))
        waitFor("New version V0.7.0")
        compose.onNodeWithText("Later").performClick()
        assertEquals(110, TestDevice.prefs.getInt("app_update_dismissed_version_code", 0))
        scenario!!.close()
        stub.close()
        TestDevice.prefs.edit().remove("app_update_last_check_at").commit()
        launch(StubConfig(latestRelease = release()))
        tap("Version, updates, terms, and operator information")
        waitFor("New version V0.7.0 is available. Please update from your app store.")
        assertTrue(compose.onAllNodesWithText("New version V0.7.0").fetchSemanticsNodes().isEmpty())
        scenario!!.close()
        stub.close()
        TestDevice.prefs.edit().remove("app_update_last_check_at").commit()
        launch(StubConfig(latestRelease = release(forced = true)))
        waitFor("New version V0.7.0")
    }

    @Test
    fun developerToolsCheckHealthAndProbeTheModel() {
        launch(admin = true)
        tap("Service Settings")
        tap("Check connection")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Service OK", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap("Test connection")
        waitFor("LLM was not actually used: stub_rule_based_reply")
    }

    @Test
    fun activityListsThisRunsRequestsAndClearEmptiesIt() {
        launch(admin = true)
        tap("Service Settings")
        tap("Check connection")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Service OK", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Activity")
        val health = Regex("\\d\\d:\\d\\d:\\d\\d GET /health")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("GET /health", substring = true)).fetchSemanticsNodes().size >= 2 }
        compose.onAllNodes(hasText("GET /health", substring = true)).fetchSemanticsNodes().forEach {
            assertTrue(health.matches(it.config[SemanticsProperties.Text].single().text))
        }
        // Clear once the stub has heard nothing for a second, so no late request adds a line after it.
        var heard = -1
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); (stub.requestLog.size == heard).also { heard = stub.requestLog.size; Thread.sleep(1_000) } }
        tap("Clear")
        waitFor("Nothing recorded yet.")
        compose.onNodeWithText("Clear").assertIsNotEnabled()
    }

    @Test
    fun developerToolsAreOnlyForAdminsAndTheServiceUrlMustBeHttps() {
        launch()
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Version, updates, terms, and operator information"))
        listOf("Service Settings", "Activity").forEach { assertTrue(runCatching { list.performScrollToNode(hasText(it)) }.isFailure) }
        scenario!!.close()
        TestDevice.prefs.edit().putString("account_mode", AccountMode.Admin.key).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("我的").performClick()
        tap("Service Settings")
        compose.onNodeWithText("New service URL").performTextInput("http://plain.invalid")
        tap("Save")
        waitFor("Release builds require an HTTPS Service URL.")
        compose.onNodeWithText(stub.baseUrl).assertExists()
    }

    @Test
    fun turningHolidayGreetingsOffAlsoClearsTheGoalContext() {
        launch()
        tap("Language & Companion")
        waitFor("Proactive greetings, public holiday, and special-date prompts are off.")
        val holidays = "Receive public holiday and special-date greetings"
        val goal = "Use one non-sensitive active goal inside the app"
        tap(holidays)
        tap(goal)
        compose.onNodeWithText(goal).assertIsOn()
        tap(holidays)
        compose.onNodeWithText(goal).assertIsOff().assertIsNotEnabled()
        tap(holidays)
        compose.onNodeWithText(goal).assertIsOff()
    }
}
