package cn.mellatec.health

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.profile.onScreen
import cn.mellatec.health.profile.pickerReturns
import cn.mellatec.health.profile.present
import cn.mellatec.health.profile.tap
import cn.mellatec.health.stubs.ShadowPdfRenderer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File

/**
 * The start command (README): launches MainActivity, or PrivacyActivity with -Dstart=privacy,
 * under Robolectric, the app's host here, with the app pointed at the stand-in server, Health
 * Connect's fake client handed to HealthSync and the PdfRenderer stand-in registered. Taps the
 * texts given in -Dtaps (comma-separated, in order), answers the picker that the last tap opened
 * with the file -Dpick names and waits for the text -Dwait, then prints the text on the screen
 * (its dialogs too) and writes target/start.png where Robolectric's native graphics load (pom.xml
 * asks for them there).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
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
            // Each tap goes to the last node on the screen (the topmost sheet or dialog comes last)
            // that shows the text, whole or else as a part.
            System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { tap ->
                val text = tap.trim()
                compose.tap(text, substring = !compose.onScreen(text))
            }
            System.getProperty("pick")?.let { scenario.pickerReturns(Uri.fromFile(File(it))) }
            System.getProperty("wait")?.let { text ->
                compose.waitUntil(120_000) { compose.present(text, substring = true) }
                compose.settle()
            }
            val lines = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.children.forEach(::walk)
            }
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
            println("---- screen text ----\n" + lines.joinToString("\n") + "\n---------------------")
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
                println("target/start.png not written: no Robolectric native graphics for ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
                return@use
            }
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
