/*
 * Robolectric smoke test for MainActivity: start prepares the stub and accepts the legal terms
 * without signing in, then launches the activity. The single test checks that the four bottom tabs
 * show and that tapping 目标 selects it.
 */
package com.obtenor.android

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.obtenor.stub.RuntimeStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var stub: RuntimeStub
    /**
     * lateinit, since start always launches; stop closes it before the stub.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        stub = AppHost.prepare(TestDevice.context)
        TestDevice.acceptLegal()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        stub.close()
    }

    @Test
    fun startsWithFourTabsAndTappingOneSelectsIt() {
        // The four tab labels must all be present right after launch.
        listOf("小伴", "记忆", "目标", "我的").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("目标").performClick()
        compose.onNodeWithText("目标").assertIsSelected()
    }
}
