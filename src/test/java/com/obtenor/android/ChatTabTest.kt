/*
 * Robolectric UI tests that drive MainActivity's chat tab against a RuntimeStub server. Each test
 * first calls launch, which prepares the stub through AppHost, either signs in or only accepts the
 * legal terms, runs an optional seed hook, and then starts the activity. Assertions combine text
 * found through Compose semantics with what the stub recorded: its per-user state, read under the
 * lock on stub.state, and its request log. Waits poll for up to ten seconds, and several also idle
 * the main looper so that work posted to it runs while the test polls. stop closes the scenario
 * and the stub after each test.
 */
package com.obtenor.android

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall phone, so the welcome card, the history sheet and the conversation fit on one screen. */
@Config(qualifiers = "w411dp-h1200dp")
@RunWith(RobolectricTestRunner::class)
class ChatTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    /**
     * Stays null for guest launches, so stored and every account!! use would throw in a guest
     * test.
     */
    private var account: RuntimeStub.Account? = null
    /**
     * Set only by launch; stop closes it when present.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * seed runs after sign-in but before the activity starts, so anything it writes to the stub or
     * to local storage is already in place when MainActivity first loads.
     */
    private fun launch(config: StubConfig = StubConfig(), guest: Boolean = false, seed: () -> Unit = {}) {
        stub = AppHost.prepare(TestDevice.context, config)
        // A guest only accepts the legal terms, and account stays null.
        if (guest) TestDevice.acceptLegal() else account = TestDevice.signIn(stub)
        seed()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * hasText matches the whole text by default, so a longer text that merely contains this one is
     * not counted.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Fails the test if no matching node appears within ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    private fun input(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText("Message", substring = true))

    private fun send(text: String) {
        // Replaces the whole draft instead of appending to it, so leftover text never reaches the
        // next message.
        input().performTextReplacement(text)
        // Send is enabled again once the previous reply has landed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The click comes only after the wait, because pressing a disabled Send would do nothing
        // and the test would then wait for a reply that never comes.
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** What the stub stored for the signed-in account: every message text of every session. */
    private fun stored(role: String): List<String> = synchronized(stub.state) {
        // The !! calls make this throw when no account is signed in or the stub has no record for
        // it.
        val user = stub.state.user(account!!.userId, account!!.memoryScope)!!
        // Collects messages across all sessions, in the order the session map yields them and then
        // in message order.
        user.sessions.values.flatMap { it.messages }.filter { it.role == role }.map { it.text }
    }

    @Test
    fun sendShowsStreamedStatusThenStoredReply_failedSendShowsCardAndResendClearsIt() {
        // The stub spaces its stream events 150 ms apart.
        launch(StubConfig(streamGapMs = 150))
        send("I like hiking on weekends")
        waitFor("Checking content safety.")
        // The main looper is idled inside the wait so that posted work can move the reply into the
        // stub's state.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); stored("assistant").isNotEmpty() }
        // The screen must show exactly the text the stub stored, which confirms that the shown
        // reply is the stored one.
        waitFor(stored("assistant").single())
        // With no earlier conversation, the single reply must not contain the recall phrase.
        assertTrue("Earlier you mentioned" !in stored("assistant").single())
        // A 4001-character message, which the test expects to end in the failure card.
        send("x".repeat(4001))
        waitFor("Send failed.")
        send("What should I cook tonight?")
        // Both conditions must hold together: a second reply is stored, and the failure card is
        // gone.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); stored("assistant").size == 2 && count("Send failed.") == 0 }
        waitFor(stored("assistant").last())
    }

    @Test
    fun welcomeAndStarterPromptsFillTheDraftAskBeforeReplacingAndDismiss() {
        // The seed marks the stub's naming status as skipped before the activity loads.
        launch { synchronized(stub.state) { stub.state.user(account!!.userId, account!!.memoryScope)!!.naming.status = "skipped" } }
        compose.onNodeWithText("My interests").performClick()
        input().assertTextContains("share my interests", substring = true)
        compose.onNodeWithText("A small goal").performClick()
        // A draft is already present, so a second starter prompt asks before it overwrites the
        // draft.
        compose.onNodeWithText("Replace your draft?").assertExists()
        compose.onNodeWithText("Continue").performClick()
        input().assertTextContains("rest earlier tonight", substring = true)
        compose.onNodeWithText("Start chatting").performClick()
        compose.onNodeWithText("Hi, let's get acquainted").assertDoesNotExist()
        waitFor("Just chat")
        compose.onNodeWithText("Just chat").performClick()
        // Cancel keeps the current draft, which the next line checks.
        compose.onNodeWithText("Cancel").performClick()
        input().assertTextContains("rest earlier tonight", substring = true)
        compose.onNodeWithContentDescription("Dismiss suggestions").performClick()
        compose.onNodeWithText("Just chat").assertDoesNotExist()
        // Dismissing the suggestions is saved under a key that includes the user id.
        assertTrue(TestDevice.prefs.getBoolean("chat_starter_hidden:${account!!.userId}", false))
    }

    @Test
    fun stickerFromTheSheetShowsItsPictureAndTheCompanionsLocalAnswer() {
        launch()
        compose.onNodeWithContentDescription("Stickers").performClick()
        compose.onNodeWithContentDescription("Wave").performClick()
        waitFor("Got your Wave!")
        compose.onNodeWithContentDescription("Wave").assertExists()
        // The answer to the sticker is produced locally: the stub logs no respond request.
        assertTrue(stub.requestLog.none { it.startsWith("POST /respond") })
    }

    @Test
    fun historySheetRenamesPinsCreatesSwitchesSearchesAndDeletesSessions() {
        launch()
        send("I like green tea")
        waitFor("I like green tea")
        compose.onNodeWithContentDescription("Chat history").performClick()
        compose.onNodeWithContentDescription("Rename").performClick()
        compose.onNode(hasSetTextAction() and hasText("Chat name")).performTextReplacement("Tea talk")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithContentDescription("Pin").performClick()
        compose.onNodeWithText("Pinned").assertExists()
        compose.onNodeWithText("New chat").performClick()
        // A new chat starts empty, so the earlier message is gone from the screen.
        compose.onNodeWithText("I like green tea").assertDoesNotExist()
        compose.onNodeWithText("Tea talk").performClick()
        waitFor("I like green tea")
        compose.onNodeWithContentDescription("Chat history").performClick()
        val search = compose.onNode(hasSetTextAction() and hasText("Search chats"))
        search.performTextReplacement("zzz")
        compose.onNodeWithText("No chats found").assertExists()
        search.performTextReplacement("tea")
        // The first Delete is the row's button, found by content description; the second is the
        // confirmation text.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Tea talk").assertDoesNotExist()
        // The session is also gone from the local ChatSessionStore, not only from the screen.
        assertTrue(ChatSessionStore(TestDevice.context).loadSessions().none { it.title == "Tea talk" })
    }

    @Test
    fun rule_withoutStreamEndpointTheReplyComesFromRespond() {
        launch(StubConfig(streamEndpointAvailable = false))
        send("I like green tea")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); stored("assistant").isNotEmpty() }
        waitFor(stored("assistant").single())
        // The exact list proves the order: one attempt at the stream endpoint, then exactly one
        // plain respond call.
        assertEquals(listOf("POST /respond/stream", "POST /respond"), stub.requestLog.filter { it.startsWith("POST /respond") })
    }

    @Test
    fun rule_storedSessionsOpenPinnedFirstGroupByDateAndBackfillTheServer() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        launch {
            val store = ChatSessionStore(TestDevice.context)
            // Owner key built from the account's id and memory scope, so the stored sessions
            // belong to the signed-in account.
            val owner = "account:${account!!.userId}:${account!!.memoryScope}"
            // Index 0 is the only pinned session and is 30 days old; the others are from now, one
            // day ago and twenty days ago.
            listOf("Old pinned" to now - 30 * day, "Fresh" to now, "Yesterday's" to now - day, "Ancient" to now - 20 * day)
                .forEachIndexed { index, (title, at) ->
                    store.upsertSession(ChatSession("chat_$index", title, at, at, 2, "", owner, pinned = index == 0))
                    store.saveMessages("chat_$index", listOf(ChatMessage("user", "$title question", createdAt = at), ChatMessage("assistant", "$title answer", createdAt = at)))
                }
        }
        compose.waitUntil(10_000) { stored("user").contains("Old pinned question") }
        // Exactly one user message reached the stub, the pinned session's, so only the session
        // that opened was sent to the server.
        assertEquals(listOf("Old pinned question"), stored("user"))
        waitFor("Old pinned answer")
        compose.onNodeWithContentDescription("Chat history").performClick()
        // Group headers and titles in the order they are expected from top to bottom; comparing
        // each node's top bound with a sorted copy checks that order.
        val tops = listOf("Pinned", "Old pinned", "Today", "Fresh", "Yesterday", "Yesterday's", "Earlier", "Ancient")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun rule_guestCannotSpendRepliesAndIsSentToTheAccountTab() {
        launch(guest = true)
        // Unlike send, this does not wait for Send to become enabled.
        input().performTextReplacement("Hello there")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.onNodeWithText("我的").assertIsSelected()
        assertTrue(stub.requestLog.none { it.startsWith("POST /respond") })
        // getInt defaults to 10, so the check also passes if the counter was never written.
        assertEquals(10, TestDevice.prefs.getInt("guest_remaining_replies", 10))
    }
}
