package cn.mellatec.health

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import cn.mellatec.health.ai.HealthSync
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches MainActivity, or PrivacyActivity with -Dstart=privacy,
 * under Robolectric, the app's host here, with the app pointed at the stand-in server and Health
 * Connect's fake client handed to HealthSync. Taps the
 * texts given in -Dtaps (comma-separated, in order), then prints the text on the screen and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Stub.point()
        // Health Connect is a device service that Robolectric lacks: the host hands in its fake.
        HealthSync.connect = { FakeHealthConnectClient() }
        HealthSync.sdkStatus = { HealthConnectClient.SDK_AVAILABLE }
        val activity = if (System.getProperty("start") == "privacy") PrivacyActivity::class.java else MainActivity::class.java
        ActivityScenario.launch(activity).use { scenario ->
            compose.settle()
            System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { text ->
                compose.onAllNodesWithText(text.trim())[0].performClick()
                compose.settle()
            }
            val lines = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.children.forEach(::walk)
            }
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("---- screen text ----\n" + lines.joinToString("\n") + "\n---------------------")
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screen written to target/start.png")
        }
    }
}
