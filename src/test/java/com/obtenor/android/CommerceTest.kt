package com.obtenor.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import com.obtenor.stub.RuntimeStub
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Points commerce and membership from MainActivity, through the account tab's rows and the sheets
 * and panels they open.
 */
@RunWith(RobolectricTestRunner::class)
class CommerceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: AvatarViewModel
    private lateinit var account: RuntimeStub.Account

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
        account = TestDevice.signIn(stub)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
    }

    @After
    fun stop() {
        scenario.close()
        stub.close()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Calls the stub as [token] would (none: no header); returns the status and the error code. */
    private fun call(method: String, path: String, body: JSONObject?, token: String? = null): Pair<Int, String> {
        val call = URL("${stub.baseUrl}$path").openConnection() as HttpURLConnection
        call.requestMethod = method
        token?.let { call.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { json ->
            call.doOutput = true
            call.setRequestProperty("Content-Type", "application/json")
            call.outputStream.use { it.write(json.toString().toByteArray()) }
        }
        val status = call.responseCode
        val text = (if (status < 300) call.inputStream else call.errorStream).bufferedReader().use { it.readText() }
        call.disconnect()
        return status to JSONObject(text).optString("error", JSONObject(text).optString("referral_code"))
    }

    /** The signed-in user's points balance in the stub's ledger. */
    private fun balance(): Int = synchronized(stub.state) { stub.state.user(account.userId, account.memoryScope)!!.pointsBalance }

    /**
     * Presses the enabled node with [text] until [shows] is on screen. A sheet may still be moving, where a touch at
     * the node's last bounds could land on the scrim and close it, so the press is the node's click action.
     */
    private fun tapUntil(text: String, shows: String) = compose.waitUntil(10_000) {
        val shown = { compose.onAllNodes(hasText(shows, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        if (!shown() && compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasText(text) and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
        }
        shown()
    }

    /** Opens the points page from the account tab, then the row [action] on it. */
    private fun openFromPoints(action: String) {
        compose.onNodeWithText("我的").performClick()
        waitFor("Banivia Points")
        compose.onNodeWithText("Banivia Points").performClick()
        openRow(action)
    }

    /** Opens the points page's row [action] once no sheet covers it. */
    private fun openRow(action: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(action)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(action).performScrollTo().performClick()
    }

    /** With a friend's sign-up and today's login in the ledger (12 points), opens the appearances from the points page. */
    private fun openAppearancesWith12Points() {
        friendSignsUp(call("GET", "/engagement/referral", null, account.accessToken).second, "friend1")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); balance() == 12 }
        openFromPoints("Appearances")
        waitFor("12 points available")
    }

    /** A friend signs up on the server with [code] as invite code. */
    private fun friendSignsUp(code: String, name: String) {
        val body = JSONObject().put("account_name", name).put("password", "secret-pass").put("invite_code", code)
        assertEquals(200, call("POST", "/auth/invite-register", body).first)
    }

    /** Without points the benefit can't be confirmed; a friend's sign-up pays for it, and its receipt shows. */
    @Test
    fun inviteCodeEarnsPointsRedeemedForABenefitWithAReceipt() {
        openFromPoints("Extra allowance")
        tapUntil("3 extra interest cards", "Confirm redemption")
        compose.onNode(hasText("Confirm") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithContentDescription("Close").performClick()

        openRow("Invite friends")
        waitFor("Copy invite link")
        compose.onNodeWithText("Copy invite link").performClick()
        val clipboard = TestDevice.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val code = Uri.parse(clipboard.primaryClip!!.getItemAt(0).text.toString()).getQueryParameter("ref")!!
        compose.onNodeWithTag("referral-code").assertExists().also { waitFor(code) }
        friendSignsUp(code, "friend1")
        pressBack()

        openRow("Extra allowance")
        waitFor("Points 12")
        tapUntil("3 extra interest cards", "Confirm redemption")
        compose.onNode(hasText("Confirm") and hasClickAction()).performClick()
        waitFor("Refresh before confirming a product again.")
        compose.onNodeWithContentDescription("Close").performClick()

        openRow("Redemptions")
        waitFor("Extra interest cards")
        compose.onNodeWithText("Extra interest cards").performClick()
        waitFor("Technical details")
        compose.onNodeWithText("Technical details").performClick()
        waitFor("sku: extra_interest_cards_3")
    }

    /** A redemption whose result never came back (the app was closed mid-request) is resent from the sheet. */
    @Test
    fun anUnconfirmedRedemptionIsRetriedFromTheSheet() {
        friendSignsUp(call("GET", "/engagement/referral", null, account.accessToken).second, "friend1")
        scenario.close()
        val pending = JSONObject().put("sku", "extra_interest_cards_3").put("expected_cost", 10)
            .put("expected_config_version", 1).put("request_key", "unconfirmed-request-1")
        TestDevice.prefs.edit().putString("benefit.pending.${avatarOwnerKey(stub.baseUrl, account.userId)}", pending.toString()).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openFromPoints("Extra allowance")
        waitFor("The previous result is unconfirmed.")
        tapUntil("Retry", "Refresh before confirming a product again.")
        assertTrue("POST /engagement/benefits/redeem" in stub.requestLog)
    }

    @Test
    fun membershipStaysFreePurchaseIsRefusedAndAPayResultOnlyReconciles() {
        compose.onNodeWithText("我的").performClick()
        tapUntil("Plans and restore purchases", "Plus monthly")
        waitFor("Plan free")
        compose.onNodeWithText("Purchase").performScrollTo().performClick()
        waitFor("This build does not include WeChat Pay.")
        compose.onNodeWithText("Restore").performScrollTo().performClick()
        // The restore's own answer stands only until the membership reload it starts is back.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); "POST /billing/restore" in stub.requestLog && !model.isBillingBusy }
        waitFor("This build channel does not offer WeChat purchases.")
        scenario.onActivity { it.sendBroadcast(Intent("com.aibanivia.android.WECHAT_PAY_RESULT").setPackage(it.packageName).putExtra("err_code", 0)) }
        waitFor("The server is verifying payment.")
        compose.onNodeWithText("Plan free", substring = true).assertExists()
    }

    @Test
    fun aGalleryPhotoBecomesTheAvatar() {
        val photo = Uri.parse("content://media/picked/photo-1")
        val jpeg = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(TestDevice.context.contentResolver).registerInputStreamSupplier(photo) { jpeg.inputStream() }
        openFromPoints("Appearances")
        waitFor("Clear sky")
        // The sheet may still be settling or reloading: tap until the picker's notice shows.
        tapUntil("Choose from photos", "OK")
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); model.customAvatarPath != null }
        val saved = BitmapFactory.decodeFile(model.customAvatarPath)
        assertEquals(512 to 512, saved.width to saved.height)
    }

    /** Native graphics: the app reads the image's type from BitmapFactory, which the legacy shadow leaves out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOfficialAvatarIsClaimedWithPointsAndBecomesTheSelectedOne() {
        openAppearancesWith12Points()
        tapUntil("Clear sky", "Costs 10 points")
        tapUntil("Redeem 10", "Avatar updated.")
        waitFor("2 points available")
        compose.onNodeWithText("In use").assertExists()
        // The selected avatar's image came over https and passed the size and sha256 checks.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); model.officialAvatarPath != null }
        assertEquals(2, balance())
        // Closed, the sheet leaves the points page showing the new balance.
        pressBack()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("2") and hasAnySibling(hasText("Current points"))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Claims refused: a price the balance does not cover, and a quote from a state that changed since. */
    @Test
    fun aClaimNeedsTheBalanceAndTheCurrentState() {
        openAppearancesWith12Points()
        tapUntil("Forest", "Costs 20 points")
        compose.onNodeWithText("Redeem 20").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        val otherDevice = JSONObject().put("asset_id", "AV-0000").put("state_version", 1).put("request_key", "other-device")
        assertEquals(200, call("PUT", "/engagement/avatars/selection", otherDevice, account.accessToken).first)
        tapUntil("Clear sky", "Costs 10 points")
        tapUntil("Redeem 10", "Conditions changed. Refresh and confirm again.")
        assertTrue("POST /engagement/avatars/claim" in stub.requestLog)
        assertEquals(12, balance())
    }

    @Test
    fun thePointsPageShowsTheBalanceAndTheLedgerFromTheServer() {
        friendSignsUp(call("GET", "/engagement/referral", null, account.accessToken).second, "friend1")
        compose.onNodeWithText("我的").performClick()
        waitFor("Banivia Points")
        compose.onNodeWithText("Banivia Points").performClick()
        waitFor("Current points")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("12").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("points-history").performScrollTo().performClick()
        waitFor("Friend signed up")
        waitFor("+10 points")
    }
}
