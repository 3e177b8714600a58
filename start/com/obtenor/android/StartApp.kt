/*
 * The start command (not a test): `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the runtime server replacement, launches MainActivity under Robolectric, prints the texts
 * visible on the screen and the stub's outbox, and writes target/start-screenshot.png.
 */
package com.obtenor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obtenor.stub.StubConfig
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw paint real pixels. At xhdpi (2x), the 400dp by 860dp screen
 * is 800 by 1720 pixels, which is the size the screenshot gets.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    /**
     * The rule starts no activity itself: ActivityScenario launches MainActivity, and the rule is
     * used only to wait for idle and read the semantics tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The nested use blocks close the activity scenario first and then the stub, so the app
        // never outlives its server.
        AppHost.prepare(ApplicationProvider.getApplicationContext(), StubConfig(printOutbox = true)).use { stub ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                println("runtime server replacement: ${stub.baseUrl}")
                println("--- texts on the screen ---")
                // The unmerged tree is used so that texts merged into a parent node are still
                // printed one by one.
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
                val file = File("target/start-screenshot.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size, so it holds the whole
                    // window, system bars included.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }

    /**
     * Walks the tree depth first: a node's own Text entries, then its EditableText if it has one,
     * then each child in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap(::texts)
}
