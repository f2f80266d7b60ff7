package com.ixvetix.field

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * Example, outside the default test run: plays the phone's part under Robolectric. It starts
 * MainActivity as Android would, prints the text that the screen shows and writes
 * target/start-screen.png. Run it as the README says, with -Dfield.api.url pointing at the server.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Android installs the manifest's providers before the first activity; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixvetix.field.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
                println(node.config[SemanticsProperties.Text].joinToString(" "))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
