/*
 * UI tests for interest cards, reached from MainActivity through the 记忆 tab, run against a
 * RuntimeStub. There is no @Before: each test calls launch, which prepares the stub, signs in,
 * optionally adds a liked topic and opens the cards page. Because stub is lateinit, stop only
 * works after launch has run. until idles the main looper on every poll, and scrolledTo turns a
 * failed scroll into false. waitFor and tap build on those two, so nodes far down the page are
 * reached before they are checked or clicked. Assertions read both the screen and the stub's
 * interestRecords, interestBookmarks and requestLog.
 */
package com.obtenor.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.MemoryFact
import com.obtenor.stub.RuntimeStub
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
import org.robolectric.shadows.ShadowLooper

/** Interest cards and their bookmarks, reached from MainActivity through the memory tab. */
@RunWith(RobolectricTestRunner::class)
class InterestCardsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    /**
     * Set by launch; user() needs its id and memory scope.
     */
    private lateinit var account: RuntimeStub.Account
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Signs in, optionally liking [topic], and opens the cards page from the memory tab. */
    private fun launch(topic: String? = "running") {
        stub = AppHost.prepare(TestDevice.context)
        account = TestDevice.signIn(stub)
        // A null topic skips like, so the account starts with no preference fact.
        topic?.let { like(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("记忆").performClick()
        tap("Open interest cards")
    }

    /** A confirmed preference fact, as an accepted memory draft leaves it. */
    private fun like(topic: String) = synchronized(stub.state) {
        // Appended under the state lock as a confirmed "preference" fact whose value embeds the
        // topic.
        user().memoryFacts += MemoryFact(stub.state.nextId("fact"), "Likes", "I like $topic", "preference", "confirmed", Instant.now())
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * Looks the user up again on every call, so assertions see the stub's latest lists.
     */
    private fun user() = stub.state.user(account.userId, account.memoryScope)!!

    /** Waits, running the main looper where the view model's requests resume. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); condition() }

    /** Scrolls the page to a node [matcher] finds; false when the page has none. */
    private fun scrolledTo(matcher: SemanticsMatcher) =
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess

    /**
     * The substring match lets a short phrase find a longer message or title.
     */
    private fun waitFor(text: String) = until { scrolledTo(hasText(text, substring = true)) }

    /** Taps the first enabled [text] button; a card's buttons stay disabled while a request on it runs. */
    private fun tap(text: String) {
        // Waits until an enabled match can be scrolled to. The click then takes the first of
        // possibly several enabled nodes with that label.
        until { scrolledTo(hasText(text) and isEnabled()) }
        compose.onAllNodes(hasText(text) and isEnabled())[0].performClick()
    }

    @Test
    fun generatesExpandsOpensSavesAndDeletesACardFromTheUsersTopic() {
        launch()
        tap("Generate interest cards")
        // The generated card's title starts from the liked topic "running".
        waitFor("running：入门")
        tap("Expand")
        waitFor("离线替身")
        tap("Open source")
        // single() fails unless exactly one record holding exactly one card was generated.
        val card = user().interestRecords.single().cards.single()
        // nextStartedActivity takes the intent the app started for Open source.
        val opened = shadowOf(TestDevice.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The viewer is sent to the stub's per-card source path, built from the card id.
        assertEquals("${stub.baseUrl}/interest-cards/${card.id}/source", opened.dataString)
        tap("Save")
        // After saving, the button's label becomes "Saved".
        until { scrolledTo(hasText("Saved")) }
        assertEquals(listOf("running：入门"), user().interestBookmarks.map { it.card.title })
        tap("Saved cards")
        waitFor("Saved 1 interest cards.")
        // The page's own reload must land first, or its answer would put the deleted card back.
        lateinit var model: AvatarViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        until { !model.isLoadingInterestBookmarks }
        tap("Delete")
        // The delete is checked on the stub too: no bookmark remains.
        waitFor("Saved card deleted.")
        assertTrue(user().interestBookmarks.isEmpty())
    }

    @Test
    fun withoutATopicNothingIsGeneratedAndTheDailyQuotaStopsTheFourthSet() {
        launch(topic = null)
        tap("Generate interest cards")
        // With no liked topic, the request returns this message instead of cards.
        waitFor("There are no approved interest topics available for live search.")
        // The topic is added after launch, so the next generation picks it up without relaunching.
        like("chess")
        // For n = 0, 1, 2 the records grow to n + 1 and the counter reads 2, 1 and then 0 left.
        repeat(3) { n ->
            tap("Generate interest cards")
            until { user().interestRecords.size == n + 1 }
            waitFor("${2 - n} of 3 left today")
        }
        // Once the quota is used, the button turns into a disabled "Used up today".
        compose.onNodeWithText("Used up today").assertIsNotEnabled()
        // Four schedule POSTs: the topic-less attempt plus three that generated cards; the
        // disabled button sends no fifth.
        assertEquals(4, stub.requestLog.count { it == "POST /interest-cards/schedule" })
    }

    @Test
    fun cardsLiveForTheChosenRetentionDaysAndExpiredOnesAreDropped() {
        launch()
        // Picks a seven-day retention before generating.
        tap("7 days")
        tap("Generate interest cards")
        waitFor("running：入门")
        val card = user().interestRecords.single().cards.single()
        // A card's lifetime runs exactly from generatedAt to expiresAt.
        assertEquals(Duration.ofDays(7), Duration.between(card.generatedAt, card.expiresAt))
        // The chosen retention is also kept in preferences under this key.
        assertEquals(7, TestDevice.prefs.getInt("interest_card_retention_days", 0))
        lateinit var model: AvatarViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        // Pruning with a time one second before expiry keeps the card, and one second after drops
        // it. Both calls run on the main thread through onActivity.
        scenario!!.onActivity { model.pruneExpiredInterestCards(card.expiresAt.minusSeconds(1)) }
        assertEquals(1, model.interestCards.size)
        scenario!!.onActivity { model.pruneExpiredInterestCards(card.expiresAt.plusSeconds(1)) }
        assertTrue(model.interestCards.isEmpty())
    }
}
