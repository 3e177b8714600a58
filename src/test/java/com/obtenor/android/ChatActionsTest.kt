/*
 * Drives the chat screen of MainActivity under Robolectric on a tall 411 by 1200 dp screen.
 * Messages are sent through the text field, and results are checked both on screen and in the stub
 * user's stored data. The tests cover proposed reminders, navigation links followed signed in or
 * signed out, long-press memory drafts, speech input, location-based weather, and guided drafts
 * with their version checks. launch prepares a stub with an optional config, signs the device in
 * and seeds the stub user under the state lock before the activity starts, so the app sees the
 * seeded data on its first load. Waits idle the main looper on every poll, and text counts match
 * by substring.
 */
package com.obtenor.android

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.Interaction
import com.obtenor.stub.MemoryFact
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import com.obtenor.stub.StubUser
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The chat's actions beyond sending: confirming a proposed action, navigation links, memory from a message. */
@Config(qualifiers = "w411dp-h1200dp")
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {
    /**
     * The activity is launched by ActivityScenario, not by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set per test because each test may prepare the stub with a different config.
     */
    private lateinit var stub: RuntimeStub
    private lateinit var account: RuntimeStub.Account
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The seed lambda runs on the stub user, so a test can add facts or interactions before the
     * app starts.
     */
    private fun launch(config: StubConfig = StubConfig(), seed: StubUser.() -> Unit = {}) {
        stub = AppHost.prepare(TestDevice.context, config)
        account = TestDevice.signIn(stub)
        synchronized(stub.state) { user().seed() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * Looks the user up by id and memory scope; the !! fails the test if the stub has no such
     * user.
     */
    private fun user(): StubUser = stub.state.user(account.userId, account.memoryScope)!!

    /**
     * Each poll idles the main looper so that posted UI work and replies run before the condition
     * is checked.
     */
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Counts every node whose text contains the string, so count("Drafts (1)") also matches a
     * longer label.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun send(text: String) {
        compose.onNode(hasSetTextAction() and hasText("Message", substring = true)).performTextReplacement(text)
        // The Send button is enabled only once the field holds text, so the tap waits for that.
        waitUntil { compose.onAllNodes(hasContentDescription("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun confirmingAProposedReminderStoresItAndSchedulesItsAlarm() {
        // Notification permission is granted first, because the confirmed reminder schedules an
        // alarm.
        shadowOf(TestDevice.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        send("Remind me to water the plants tomorrow at 9am")
        waitUntil { count("Needs your confirmation") > 0 }
        compose.onNodeWithText("Confirm").performClick()
        waitUntil { count("Confirmed. I saved this action") > 0 }
        // The stub parsed the title out of the message, without the time words.
        assertEquals(listOf("water the plants"), synchronized(stub.state) { user().reminders.map { it.title } })
        val alarms = shadowOf(TestDevice.context.getSystemService(AlarmManager::class.java))
        // The alarm shows up asynchronously, so the check polls the shadow AlarmManager.
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(0, count("Needs your confirmation"))
    }

    @Test
    fun aNavigationLinkOpensTheConfirmedFactsReadOnlyAndBackReturnsToChat() {
        // One confirmed fact, seeded so that the read-only page has something to list.
        launch { memoryFacts += MemoryFact("fact-1", "Hobby", "Hiking on weekends", "interests", "confirmed", Instant.now()) }
        send("Show my confirmed memories")
        // Requiring a click action picks the link in the reply and not plain text that reads the
        // same.
        waitUntil { compose.onAllNodes(hasText("Confirmed memories") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Confirmed memories") and hasClickAction()).performClick()
        waitUntil { count("Hiking on weekends") > 0 }
        compose.onNodeWithText("Back").performClick()
        // Back hides the fact and leaves the link visible in the chat again.
        waitUntil { count("Hiking on weekends") == 0 && count("Confirmed memories") > 0 }
    }

    /** A guest, with the account [walker] waiting on the stub (one confirmed fact, naming done), follows a link. */
    private fun followLinkAsGuest() {
        stub = AppHost.prepare(TestDevice.context)
        TestDevice.acceptLegal()
        account = stub.signIn("walker", "secret-pass")
        synchronized(stub.state) { user().memoryFacts += MemoryFact("fact-1", "Hobby", "Hiking on weekends", "interests", "confirmed", Instant.now()) }
        // Marks naming as skipped for walker's user id, so the naming onboarding does not come up
        // after sign-in.
        TestDevice.prefs.edit().putBoolean("naming_skipped:${account.userId}", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        send("Show my confirmed memories")
        waitUntil { compose.onAllNodes(hasText("Confirmed memories") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Confirmed memories") and hasClickAction()).performClick()
        // A guest who follows the link is shown the sign-in form first.
        waitUntil { count("Use account ID") > 0 }
    }

    private fun signInAsWalker() {
        compose.onNodeWithText("Use account ID").performClick()
        compose.onNodeWithText("Account ID").performTextReplacement("walker")
        compose.onNodeWithText("Password").performTextReplacement("secret-pass")
        compose.onNodeWithText("I have read and agree to ", substring = true).performClick()
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test
    fun aLinkFollowedSignedOutOpensOnceSignedIn() {
        followLinkAsGuest()
        signInAsWalker()
        // The link that was followed while signed out opens by itself after sign-in.
        waitUntil { count("Hiking on weekends") > 0 }
    }

    @Test
    fun notNowDropsTheWaitingLink() {
        followLinkAsGuest()
        // Dismissing the prompt drops the waiting link.
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Account Settings").performClick()
        compose.onNodeWithText("Sign in").performClick()
        waitUntil { count("Use account ID") > 0 }
        signInAsWalker()
        waitUntil { count("Use account ID") == 0 }
        compose.waitForIdle()
        // After a sign-in through the account tab, the dropped link does not open.
        assertEquals(0, count("Hiking on weekends"))
    }

    @Test
    fun holdingAMessageMakesAMemoryDraftFromTheKeptText() {
        launch()
        send("What should I cook tonight? I love spicy noodles")
        // Hold only once the reply shows, so no new bubble moves the list under the finger.
        waitUntil { stored().size >= 2 }
        // The first 20 characters of the reply's first line, enough to spot the bubble on screen.
        val reply = stored().last().lineSequence().first().take(20)
        waitUntil { count("What should I cook tonight?") > 0 && count(reply) > 0 }
        compose.waitForIdle()
        compose.onNodeWithText("What should I cook tonight? I love spicy noodles").performTouchInput { down(center) }
        // Holding for 800 ms between down and up makes the gesture a long press.
        compose.mainClock.advanceTimeBy(800)
        compose.onNodeWithText("What should I cook tonight? I love spicy noodles").performTouchInput { up() }
        waitUntil { count("Remember this") > 0 }
        compose.onNodeWithText("Remember this").performClick()
        compose.onNodeWithText("Generate Draft").performClick()
        // The draft reached the stub with the whole message as its fact text.
        waitUntil { synchronized(stub.state) { user().memoryReviews.any { it.factText == "What should I cook tonight? I love spicy noodles" } } }
    }

    @Test
    fun aSpokenMessageIsSentAsText() {
        shadowOf(TestDevice.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        compose.onNodeWithContentDescription("Voice").performClick()
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("I like hiking on weekends")) }
        // Feeds one recognition result to the recognizer the app created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // The spoken text is stored as an ordinary message in one of the user's sessions.
        waitUntil { synchronized(stub.state) { user().sessions.values.flatMap { it.messages }.any { it.text == "I like hiking on weekends" } } }
        waitUntil { count("I like hiking on weekends") > 0 }
    }

    @Test
    fun aChosenModePrefillsTheDraftAndTheVoiceStatusShowsInChatAndDeviceSection() {
        shadowOf(TestDevice.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        compose.onNodeWithText("Reminder").performClick()
        compose.onNodeWithText("Reminder").assertIsSelected()
        // Choosing Reminder selects the chip and prefills the draft.
        compose.onNode(hasSetTextAction() and hasText("Message", substring = true)).assertTextContains("Remind me in 10 minutes:")
        compose.onNodeWithContentDescription("Voice").performClick()
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // A no-match error should surface as a status message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitUntil { count("No usable speech was recognized.") > 0 }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("Device & Permissions").performScrollTo().performClick()
        // The same voice status also shows in the device section.
        waitUntil { count("No usable speech was recognized.") > 0 }
    }

    @Test
    fun aWeatherQuestionAsksForCoarseLocationThenShowsTheCardForThatPlace() {
        launch()
        val locations = shadowOf(TestDevice.context.getSystemService(LocationManager::class.java))
        // A last-known network location is set before the question, so the app has a place to
        // share once permission is granted.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
            time = System.currentTimeMillis()
        })
        send("What's the weather tomorrow?")
        var request: ShadowActivity.PermissionsRequest? = null
        waitUntil { scenario!!.onActivity { request = shadowOf(it).lastRequestedPermission }; request != null }
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request!!.requestedPermissions.toList())
        // Robolectric does not answer the request by itself, so the grant is set and the result is
        // delivered to the activity by hand.
        shadowOf(TestDevice.context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario!!.onActivity { it.onRequestPermissionsResult(request!!.requestCode, request!!.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        waitUntil { count("Computed from the shared coarse location") > 0 }
        // The card shows the coordinates that were set above.
        assertTrue(count("48.85, 2.35") > 0)
    }

    /**
     * Every message text across all of the user's sessions, in session and message order.
     */
    private fun stored(): List<String> = synchronized(stub.state) { user().sessions.values.flatMap { it.messages }.map { it.text } }

    @Test
    fun rule_aProposedActionIsCreatedOnlyOnConfirm_cancelDropsIt() {
        launch()
        send("Remind me to call mom tomorrow at 9am")
        waitUntil { count("Needs your confirmation") > 0 }
        compose.onNodeWithText("Cancel").performClick()
        waitUntil { count("Needs your confirmation") == 0 }
        // Cancelling leaves no reminder and no confirmed pending action.
        assertTrue(synchronized(stub.state) { user().reminders.isEmpty() && user().pendingActions.none { it.status == "confirmed" } })
    }

    @Test
    fun rule_aDeniedLocationSendsNothingAndSaysWhy() {
        launch()
        send("What's the weather tomorrow?")
        var request: ShadowActivity.PermissionsRequest? = null
        waitUntil { scenario!!.onActivity { request = shadowOf(it).lastRequestedPermission }; request != null }
        scenario!!.onActivity { it.onRequestPermissionsResult(request!!.requestCode, request!!.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        waitUntil { count("need location permission") > 0 }
        // The question itself contains "weather", so this shows that nothing was sent once
        // permission was denied.
        assertTrue(stored().none { it.contains("weather") })
    }

    @Test
    fun aGuidedDraftShowsInTheReplyAndInTheDraftsList() {
        // Guided drafts are on only when the stub config enables them.
        launch(StubConfig(conversationInteractionsEnabled = true))
        send("Help me plan a trip to Kyoto")
        waitUntil { count("Drafts (1)") > 0 && count("Open") > 0 }
        compose.onNodeWithText("Drafts (1)").performClick()
        // The reply's card and the list entry read from GET /conversation-interactions.
        waitUntil { compose.onAllNodes(hasText("a trip to Kyoto", substring = true)).fetchSemanticsNodes().size >= 3 }
        // Both the reply card and the list entry show the draft as in progress.
        assertEquals(2, count("In progress"))
        // Paused (its dialog has no text field), it still offers to answer directly, which sends no answers.
        synchronized(stub.state) { user().interactions.single().status = "paused" }
        compose.onNode(hasText("规划：a trip to Kyoto") and hasClickAction()).performClick()
        waitUntil { count("Answer directly") > 0 }
        compose.onNodeWithText("Answer directly").performClick()
        // Answering directly shows its reply text without sending any answers.
        waitUntil { count("5 分钟能做完") > 0 }
    }

    /** A planning draft for Kyoto whose answers are all given, opened from the drafts list: no text field in the dialog. */
    private fun openReadyDraft(): Interaction {
        // A draft titled Kyoto whose timestamps run from now to seven days on.
        val draft = Interaction("interaction-1", "s-1", "Kyoto", Instant.now(), Instant.now().plus(Duration.ofDays(7)))
        launch(StubConfig(conversationInteractionsEnabled = true)) {
            // Both answers are filled in and the status is ready, so the dialog offers Confirm
            // save and no text field.
            interactions += draft.apply { status = "ready"; answers.put("goal", "Kyoto").put("pace", "steady") }
        }
        waitUntil { count("Drafts (1)") > 0 }
        compose.onNodeWithText("Drafts (1)").performClick()
        compose.onNode(hasText("规划：Kyoto") and hasClickAction()).performClick()
        waitUntil { count("Confirm save") > 0 }
        return draft
    }

    @Test
    fun confirmingAGuidedDraftSavesItsGoal() {
        openReadyDraft()
        compose.onNodeWithText("Confirm save").performClick()
        waitUntil { count("Saved. You can view it on the corresponding page.") > 0 }
        // Confirming turns the draft into one goal with the draft's title.
        assertEquals(listOf("Kyoto"), synchronized(stub.state) { user().goals.map { it.title } })
    }

    @Test
    fun rule_aDraftChangedElsewhereIsNotSavedUntilTheLatestIsReviewed() {
        val draft = openReadyDraft()
        // Raising the version stands for an edit made on another device after the dialog opened.
        synchronized(stub.state) { draft.version += 1 }
        compose.onNodeWithText("Confirm save").performClick()
        waitUntil { count("Updated on another device") > 0 }
        // The stale save is refused and no goal is created.
        assertTrue(synchronized(stub.state) { user().goals.isEmpty() })
        compose.onNodeWithText("Confirm save").performClick()
        // A second confirm, made once the latest version has been shown, saves the goal.
        waitUntil { synchronized(stub.state) { user().goals.isNotEmpty() } }
    }
}
