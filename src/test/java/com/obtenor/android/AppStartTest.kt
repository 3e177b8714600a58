/*
 * Checks MainActivity's start and resume path against the stub. A signed-in start restores the
 * account, reaches the stub's health check and touches the session once, and a later start and
 * resume adds no second touch. Without legal consent, neither call is made. Each test prepares its
 * own stub before it runs and closes it afterwards.
 */
package com.obtenor.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** MainActivity's start and resume path against the stub runtime server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub

    @Before
    fun start() {
        // A fresh stub for each test, prepared before any activity launches.
        stub = AppHost.prepare(TestDevice.context)
    }

    @After
    fun stop() = stub.close()

    /**
     * Reads the activity-scoped AvatarViewModel through onActivity.
     */
    private fun ActivityScenario<MainActivity>.model(): AvatarViewModel {
        lateinit var model: AvatarViewModel
        onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        return model
    }

    @Test
    fun signedInStartRestoresTheAccountReachesTheStubAndTouchesEngagementOncePerDay() {
        val account = TestDevice.signIn(stub)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            assertEquals(account.userId, model.accountUserId)
            // Idles the looper each poll until both the health result and the session touch have
            // landed.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); model.health != null && "POST /session/touch" in stub.requestLog }
            assertTrue(model.health!!.ok)
            // Moving from resumed to started pauses the activity, and moving back to resumed runs
            // the resume path a second time.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            // The touch is still counted once after the second resume.
            assertEquals(1, stub.requestLog.count { it == "POST /session/touch" })
        }
    }

    @Test
    fun withoutLegalConsentNoServiceStarts() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            assertEquals(false, scenario.model().legalRequiredAccepted)
            // The request log is the failure message, so a failed run shows what was called.
            assertTrue(stub.requestLog.toString(), stub.requestLog.none { it.endsWith("/health") || it.endsWith("/session/touch") })
        }
    }
}
