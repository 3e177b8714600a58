package com.obtenor.android

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Points commerce and membership from MainActivity: its view model's controllers behind the
 * sheets and panels the account tab opens.
 */
@RunWith(RobolectricTestRunner::class)
class CommerceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: AvatarViewModel

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
        TestDevice.signIn(stub)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
    }

    @After
    fun stop() {
        scenario.close()
        stub.close()
    }

    private fun show(content: @Composable (AppThemeTokens) -> Unit) =
        scenario.onActivity { it.setContent { content(model.selectedTheme.tokens) } }

    private fun waitFor(text: String) = try {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG ref=" + model.commerceReferral.referral.state + " benefit=" + model.benefitCommerce.state + " " + model.benefitCommerce.errorCode)
        org.robolectric.shadows.ShadowLog.stream = System.out; compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { println("DEBUGROOT " + it.config) }; compose.onAllNodes(androidx.compose.ui.test.isRoot())[1].printToLog("DEBUG"); throw e
    }

    /** A friend signs up on the server with [code] as invite code. */
    private fun friendSignsUp(code: String, name: String) {
        val call = URL("${stub.baseUrl}/auth/invite-register").openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Content-Type", "application/json")
        call.outputStream.use {
            it.write(JSONObject().put("account_name", name).put("password", "secret-pass").put("invite_code", code).toString().toByteArray())
        }
        assertEquals(200, call.responseCode)
        call.disconnect()
    }

    @Test
    fun inviteCodeEarnsPointsRedeemedForABenefitWithAReceipt() {
        show { CommerceReferralSheet(model.commerceReferral, it) {} }
        scenario.onActivity { model.refreshCommerceReferral() }
        waitFor("Copy invite link")
        compose.onNodeWithText("Copy invite link").performClick()
        val clipboard = TestDevice.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val code = Uri.parse(clipboard.primaryClip!!.getItemAt(0).text.toString()).getQueryParameter("ref")!!
        compose.onNodeWithTag("referral-code").assertExists().also { waitFor(code) }
        friendSignsUp(code, "friend1")

        show { BenefitCommerceSheet(model.benefitCommerce, it) {} }
        scenario.onActivity { model.refreshBenefitCommerce() }
        waitFor("3 extra interest cards")
        compose.onNodeWithText("3 extra interest cards").performClick()
        compose.onNode(hasText("Confirm") and hasClickAction()).performClick()
        waitFor("Refresh before confirming a product again.")

        show { CommerceHistorySheet(model.commerceHistory, it, {}, products = mapOf("extra_interest_cards_3" to "3 extra interest cards")) }
        scenario.onActivity { model.refreshCommerceHistory() }
        waitFor("3 extra interest cards")
        compose.onNodeWithText("3 extra interest cards").performClick()
        waitFor("Technical details")
        compose.onNodeWithText("Technical details").performClick()
        waitFor("sku: extra_interest_cards_3")
    }
}
