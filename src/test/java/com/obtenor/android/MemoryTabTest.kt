/*
 * Robolectric UI tests for MainActivity's 记忆 tab against a RuntimeStub that start prepares and
 * signs into. The memory state each test starts from is made through real HTTP calls to the stub,
 * not by editing its lists. call sends a scoped POST, draft creates a pending review from selected
 * text, and fact applies such a draft to get a confirmed fact. Tests then open the tab, click
 * Compose nodes and wait, with the main looper idled, for text or for the stub user's reviews,
 * facts and imports to change. Ignore actions wait out an undo delay that tests pass by moving the
 * Compose main clock forward.
 */
package com.obtenor.android

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onLast
import org.robolectric.shadows.ShadowLooper
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private lateinit var account: RuntimeStub.Account
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
        account = TestDevice.signIn(stub)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * A getter, so every access reads the stub's current user record.
     */
    private val user get() = stub.state.user(account.userId, account.memoryScope)!!

    /** Calls the stub as the app does with this account's token and scope (e.g. a chat long-press draft). */
    private fun call(path: String, body: JSONObject = JSONObject()): JSONObject {
        // The scope goes in the query string as a fixed session "s" with URL-encoded user id and
        // memory scope, and again in the body below.
        val scope = "session_id=s&user_id=${URLEncoder.encode(account.userId, "UTF-8")}&memory_scope=${URLEncoder.encode(account.memoryScope, "UTF-8")}"
        val connection = URL("${stub.baseUrl}$path?$scope").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${account.accessToken}")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // JSONObject.put returns the same object, so the caller's body is filled in and sent as
        // is.
        val scoped = body.put("session_id", "s").put("user_id", account.userId).put("memory_scope", account.memoryScope)
        connection.outputStream.use { it.write(scoped.toString().toByteArray()) }
        // HttpURLConnection throws on an error status when the input stream is read, so a refused
        // call fails the test here.
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * Returns the id of the pending review the stub makes from the selected text.
     */
    private fun draft(text: String): String =
        call("/memory-reviews/from-selection", JSONObject().put("selected_text", text)).getJSONObject("pending_memory_review").getString("id")

    /**
     * Makes a draft and then applies it, returning the id of the fact that the apply action
     * produces.
     */
    private fun fact(text: String): String =
        call("/memory-reviews/${draft(text)}/action", JSONObject().put("action", "apply")).getJSONObject("fact").getString("id")

    private fun openMemoryTab() {
        // Launches the app and switches to the 记忆 tab; tests that wait for content after this rely
        // on the tab loading it.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("记忆").performClick()
    }

    /** Waits for [condition], running the main looper where the view model's requests resume. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * True when any node contains the text, since the match is by substring.
     */
    private fun seen(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun overviewCountsPendingAndConfirmedPerCategory() {
        // One preference stays a pending draft and the other becomes a confirmed fact, so each
        // counter below should read 1.
        draft("我喜欢爬山")
        fact("我喜欢游泳")
        openMemoryTab()
        // "喜好" is the heading the preference category shows under.
        waitFor { seen("喜好") && seen("1 memories") }
        compose.onNodeWithTag("memory-pending-preference").assertTextContains("1")
        compose.onNodeWithTag("memory-confirmed-preference").assertTextContains("1")
    }

    @Test
    fun acceptDraftAndIgnoreAnotherWithUndo() {
        val kept = draft("我喜欢爬山")
        val ignored = draft("我喜欢下棋")
        openMemoryTab()
        waitFor { seen("喜好") }
        compose.onNodeWithTag("memory-pending-preference").performClick()
        waitFor { seen("我喜欢爬山") }
        // Index 0 is the first Accept on the list; the wait below checks that it took the 爬山
        // draft.
        compose.onAllNodesWithText("Accept")[0].performClick()
        waitFor { user.memoryFacts.any { it.value == "我喜欢爬山" } }
        // With one draft accepted, only one Ignore remains.
        compose.onNodeWithText("Ignore").performClick()
        compose.onNodeWithText("Undo").performClick()
        waitFor { seen("我喜欢下棋") }
        // An ignore undone within the delay sends no action request, so the review stays pending
        // on the stub.
        assertFalse(stub.requestLog.any { it.contains("/memory-reviews/$ignored/action") })
        assertEquals("pending", user.memoryReviews.first { it.id == ignored }.status)
        compose.onNodeWithText("Ignore").performClick()
        // Moving the Compose clock 11 s past the second Ignore lets its delay run out, and the
        // stub then marks the review "skipped".
        compose.mainClock.advanceTimeBy(11_000)
        waitFor { user.memoryReviews.first { it.id == ignored }.status == "skipped" }
        // Ignoring one draft leaves the accepted one applied.
        assertEquals("applied", user.memoryReviews.first { it.id == kept }.status)
    }

    @Test
    fun forgetConfirmedFact() {
        fact("我喜欢游泳")
        openMemoryTab()
        waitFor { seen("喜好") }
        compose.onNodeWithTag("memory-confirmed-preference").performClick()
        compose.onNodeWithText("Forget").performClick()
        // The first Forget opens a confirmation, and its own Forget button is the last node with
        // that text.
        compose.onAllNodesWithText("Forget").onLast().performClick()
        // Forgetting marks the fact "forgotten" rather than deleting it.
        waitFor { user.memoryFacts.single().status == "forgotten" }
        waitFor { !seen("我喜欢游泳") }
    }

    @Test
    fun shareFactThenRevokeItOnSharingPage() {
        fact("我喜欢游泳")
        openMemoryTab()
        waitFor { seen("喜好") }
        compose.onNodeWithTag("memory-confirmed-preference").performClick()
        compose.onNode(hasText("Share")).assertExists()
        // The fact screen has a single toggle, and it turns sharing on.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        waitFor { user.memoryFacts.single().sharingEnabled }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Sharing").performClick()
        waitFor { seen("Revoke") }
        // Revoking from the sharing page asks for confirmation and then turns sharing off on the
        // stub.
        compose.onNodeWithText("Revoke").performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitFor { !user.memoryFacts.single().sharingEnabled }
    }

    @Test
    fun importTextApplyItAndSeeHistory() {
        openMemoryTab()
        compose.onNodeWithText("Import").performClick()
        // Three sentences go in; the waits expect two facts, one "preference" and one "profile".
        compose.onNodeWithText("Memory text").performTextInput("我喜欢喝茶。我在做一个记账产品。我是否该换工作？")
        compose.onNodeWithText("Generate Draft").performClick()
        waitFor { seen("Candidate fact 1") }
        compose.onNodeWithText("Apply Draft").performClick()
        waitFor { user.memoryFacts.size == 2 && seen("Applied") }
        assertEquals(setOf("preference", "profile"), user.memoryFacts.map { it.categoryKey }.toSet())
    }

    @Test
    fun ignoredImportDraftDeletesTheImport() {
        openMemoryTab()
        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText("Memory text").performTextInput("我喜欢喝茶。")
        compose.onNodeWithText("Generate Draft").performClick()
        waitFor { seen("Candidate fact 1") }
        // Leaving the draft and ignoring it from Review, past the undo delay, deletes the whole
        // import on the stub.
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Review").performClick()
        compose.onNodeWithText("Ignore").performClick()
        compose.mainClock.advanceTimeBy(11_000)
        waitFor { user.memoryImports.single().status == "deleted" }
    }

    @Test
    fun relationshipDraftBadgesMemoryTabUntilAccepted() {
        // A relationship draft badges the tab with a count until it is accepted.
        draft("我妈妈住在杭州")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("记忆").performClick()
        waitFor { seen("1 relationship memories") }
        // The unmerged tree is needed to reach the tagged category title.
        compose.onNodeWithTag("memory-title-relationship", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Accept").performClick()
        waitFor { !seen("relationship memories") }
        // Accepting turns the draft into the single fact, filed under "relationship".
        assertTrue(user.memoryFacts.single().categoryKey == "relationship")
    }

    // Rules the jobs rest on.

    @Test
    fun staleSharingRevisionIsRefusedAndFactStaysUnshared() {
        fact("我喜欢游泳")
        openMemoryTab()
        waitFor { seen("喜好") }
        compose.onNodeWithTag("memory-confirmed-preference").performClick()
        // The fact changes on the server after the app read it, so the app's revision is stale.
        synchronized(stub.state) { user.memoryFacts.single().updatedAt = user.memoryFacts.single().updatedAt.plusSeconds(5) }
        // The toggle sends the revision the app read earlier, which no longer matches the stub's.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        waitFor { seen("Content or permission changed") }
        // Besides the refusal message, the stub still has sharing off.
        assertFalse(user.memoryFacts.single().sharingEnabled)
    }
}
