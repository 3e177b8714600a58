package com.obtenor.android

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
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

@RunWith(RobolectricTestRunner::class)
class ChatTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private var account: RuntimeStub.Account? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(config: StubConfig = StubConfig(), guest: Boolean = false, seed: () -> Unit = {}) {
        stub = AppHost.prepare(TestDevice.context, config)
        if (guest) TestDevice.acceptLegal() else account = TestDevice.signIn(stub)
        seed()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    private fun waitFor(text: String, substring: Boolean = false) = try { compose.waitUntil(10_000) {
        compose.onAllNodesWithTextCount(text, substring) > 0
    } } catch (e: Throwable) { System.err.println("DEBUG " + stub.requestLog); System.err.println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString()); throw e }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean) =
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun input(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText("Message", substring = true))

    private fun send(text: String) {
        input().performTextReplacement(text)
        // Send is enabled again once the previous reply has landed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** What the stub stored for the signed-in account: every message text of every session. */
    private fun stored(role: String): List<String> = synchronized(stub.state) {
        val user = stub.state.user(account!!.userId, account!!.memoryScope)!!
        user.sessions.values.flatMap { it.messages }.filter { it.role == role }.map { it.text }
    }

    @Test
    fun j6_sendShowsStreamedStatusThenStoredReply_failedSendShowsCardAndResendClearsIt() {
        launch(StubConfig(streamGapMs = 150))
        send("I like hiking on weekends")
        waitFor("Checking content safety.")
        compose.waitUntil(10_000) { stored("assistant").isNotEmpty() }
        waitFor(stored("assistant").single())
        send("x".repeat(4001))
        waitFor("Send failed.")
        send("What should I cook tonight?")
        compose.waitUntil(10_000) { stored("assistant").size == 2 && compose.onAllNodesWithTextCount("Send failed.", false) == 0 }
        waitFor(stored("assistant").last())
    }
}
