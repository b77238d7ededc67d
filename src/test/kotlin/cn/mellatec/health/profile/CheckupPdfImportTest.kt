package cn.mellatec.health.profile

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import cn.mellatec.health.stubs.ShadowPdfRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Import from a file, from the start: a checkup PDF with a text layer → Media.read (pages drawn
 *  by the PdfRenderer stand-in, text by pdfbox) → checkup-parse/-merge → metrics stored. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class CheckupPdfImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun textLayerPdfImportsItsMetricsWithTheirFlags() {
        val pdf = writePdf(File(RuntimeEnvironment.getApplication().cacheDir, "体检报告.pdf"), listOf(
            "安禾健康体检中心 体检报告", "体检日期 2024-05-12",
            "空腹血糖 7.2 mmol/L 3.9-6.1", "丙氨酸氨基转移酶(ALT) 62 U/L 9-50",
            "血红蛋白 112 g/L 130-175", "总胆固醇 4.8 mmol/L <5.2",
        ))
        launchApp().use { app ->
            compose.openCheckupArchive()
            compose.onAllNodesWithText("从文件")[0].performClick(); compose.settle()
            app.pickerReturns(Uri.fromFile(pdf))
            compose.waitUntil(60_000) { compose.shows("识别提示") }
            assertTrue(compose.shows("已识别 4 项指标，计划已按新报告重新生成。"))

            val stored = Store.shared.metrics.associate { it.name to it.statusRaw }
            assertEquals(mapOf("空腹血糖" to "high", "丙氨酸氨基转移酶(ALT)" to "high", "血红蛋白" to "low", "总胆固醇" to "normal"), stored)
            assertEquals(setOf("2024-05-12"), Store.shared.metrics.map { it.reportDate }.toSet())
            assertEquals(1, Store.shared.metrics.map { it.reportID }.toSet().size)

            compose.onAllNodesWithText("好的")[0].performClick(); compose.settle()
            assertTrue(compose.shows("最新报告 · 2024-05-12"))
            assertTrue(compose.shows("需关注 · 3 项"))
            assertTrue(compose.shows("4 项指标 · 3 项需关注 · 最新"))
        }
    }
}
