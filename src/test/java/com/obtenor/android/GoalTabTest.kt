/*
 * Robolectric UI tests that drive MainActivity's 目标 tab against a RuntimeStub server. Each test
 * gets a freshly prepared stub and signed-in account in start, and both are closed in stop. Tests
 * add goals straight into the stub user's list under the state lock, launch the activity and click
 * through Compose nodes. They then wait either for text on screen or, through waitForStub, for the
 * stub's stored records to change. waitForStub idles the main looper on every poll so the app's
 * replies can land. model() fetches the activity's AvatarViewModel to check state the screen does
 * not show.
 */
package com.obtenor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.GoalRecord
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoalTabTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private lateinit var user: StubUser
    /**
     * Stays null until a test launches the activity, so stop closes it only when one was started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
        val account = TestDevice.signIn(stub)
        // The stub's record for the signed-in account; the !! fails setup if the stub has none.
        // Tests append to its goals list and poll it.
        user = stub.state.user(account.userId, account.memoryScope)!!
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * Runs under the stub.state lock because the stub serves the app's requests while the test
     * edits its state. The title fills two fields, both timestamps take the stub's clock, and the
     * new goal is appended, so it ends up last in user.goals.
     */
    private fun seedGoal(title: String): GoalRecord = synchronized(stub.state) {
        val now = stub.state.now()
        GoalRecord(stub.state.nextId("goal"), "", title, title, null, "active", now, now).also { user.goals += it }
    }

    private fun openGoalTab() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("目标").performClick()
    }

    /**
     * Polls for up to 10 s until some node shows the text; waitUntil throws on timeout, which
     * fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for what the stub stored; the main looper runs the app's replies meanwhile. */
    private fun waitForStub(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * onActivity runs its block synchronously on the main thread, so the lateinit is set before
     * the return. The provider hands back the same instance the activity's screens use.
     */
    private fun model(): AvatarViewModel {
        lateinit var model: AvatarViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        return model
    }

    @Test
    fun focusedGoalMovesToNextAndPreviousAndViewingClearsTheTabBadge() {
        // "学会游泳" is seeded second, and it is the goal the tab first shows.
        seedGoal("读完三本书")
        seedGoal("学会游泳")
        // commit writes synchronously, so the activity reads the count of 3 when it launches.
        TestDevice.prefs.edit().putInt("goal_tab_unseen_goal_count", 3).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The unmerged tree is needed to find the badge's own text node inside the tab.
        compose.onNodeWithText("3", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("目标").performClick()
        waitForText("学会游泳")
        // Just opening the tab clears the badge.
        compose.onNodeWithText("3", useUnmergedTree = true).assertDoesNotExist()
        // From the goal added last, Next moves to the one added before it, and Previous returns.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("读完三本书").assertExists()
        compose.onNodeWithText("学会游泳").assertDoesNotExist()
        compose.onNodeWithText("Previous").performClick()
        compose.onNodeWithText("学会游泳").assertExists()
    }

    @Test
    fun goalFromAnIdeaIsRefinedEditedOpenedInChatAndDeleted() {
        seedGoal("学吉他")
        openGoalTab()
        // The lazy list only composes rows near the viewport, so the page is scrolled until the
        // save button exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Save as goal"))
        compose.onNode(hasSetTextAction() and hasText("New goal")).performTextInput("I want to run 30 minutes every day.")
        compose.onNodeWithText("Save as goal").performClick()
        // The overview reload after the save keeps the new goal in focus.
        waitForStub { user.goals.last().title == "Run 30 minutes every day" && !model().isRefreshingOverview }
        compose.onNodeWithText("目标").performClick()
        waitForText("Run 30 minutes every day")
        compose.onNodeWithContentDescription("Goal menu").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasText("Goal title")).performTextReplacement("Run 45 minutes every day")
        compose.onNodeWithText("Save").performClick()
        // The edit is checked on the stub's record, not only on screen.
        waitForStub { user.goals.last().title == "Run 45 minutes every day" }
        // This jumps to the 小伴 tab and hands the chat the goal's text. The check below looks for
        // the original typed sentence, not the refined title.
        compose.onNodeWithText("Open next step").performClick()
        compose.onNodeWithText("小伴").assertIsSelected()
        assertTrue(model().pendingInput.contains("I want to run 30 minutes every day."))
        compose.onNodeWithText("目标").performClick()
        compose.onNodeWithContentDescription("Goal menu").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm delete").performClick()
        // A delete marks the record "deleted" instead of removing it, so last() is still this
        // goal.
        waitForStub { user.goals.last().status == "deleted" }
        // With the new goal gone, the screen falls back to the seeded goal.
        waitForText("学吉他")
    }

    @Test
    fun aGoalTheServerFailsToDeleteComesBack() {
        val goal = seedGoal("学吉他")
        openGoalTab()
        waitForText("学吉他")
        // Deleted elsewhere meanwhile: the server answers 404 to this device's delete.
        synchronized(stub.state) { goal.status = "deleted" }
        compose.onNodeWithContentDescription("Goal menu").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm delete").performClick()
        // The stub's 404 is shown to the user as status code plus error key.
        waitForText("HTTP 404: goal_not_found")
        compose.onNodeWithText("学吉他").assertExists()
        // After the failed delete, the model's list holds exactly the seeded goal again.
        assertEquals(listOf("学吉他"), model().goals.map { it.title })
    }
}
