package cn.mellatec.health.profile

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.notoSansCjk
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
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Import from a file, then from photos, from the start: a checkup PDF with a text layer →
 *  Media.read (pages drawn by the PdfRenderer stand-in, text by pdfbox) → checkup-parse/-merge →
 *  metrics stored; then a photo of a later report (read by the stand-in's OCR) as a second report. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class CheckupPdfImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A photo of a printed report page: black lines on white, as JPEG, drawn with java.awt in the
     *  Noto CJK font of Robolectric's native-runtime jar (no native graphics needed). */
    private fun photoOf(lines: List<String>): File {
        val cjk = notoSansCjk().deriveFont(48f)
        val image = BufferedImage(1400, 120 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, image.width, image.height)
            color = Color.BLACK; font = cjk
            lines.forEachIndexed { i, line -> drawString(line, 60, 120 + 90 * i) }
            dispose()
        }
        return File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").also { ImageIO.write(image, "jpg", it) }
    }

    @Test
    fun pdfThenPhotoImportTheirMetricsWithFlags() {
        val pdf = writePdf(File(RuntimeEnvironment.getApplication().cacheDir, "体检报告.pdf"), listOf(
            "安禾健康体检中心 体检报告", "体检日期 2024-05-12",
            "空腹血糖 7.2 mmol/L 3.9-6.1", "丙氨酸氨基转移酶(ALT) 62 U/L 9-50",
            "血红蛋白 112 g/L 130-175", "总胆固醇 4.8 mmol/L <5.2",
        ))
        launchApp().use { app ->
            compose.openCheckupArchive()
            compose.onAllNodesWithText("从文件")[0].performClick(); compose.settle()
            app.pickerReturns(Uri.fromFile(pdf))
            compose.waitUntil(60_000) { compose.present("识别提示") }
            assertTrue(compose.present("已识别 4 项指标，计划已按新报告重新生成。"))

            val stored = Store.shared.metrics.associate { it.name to it.statusRaw }
            assertEquals(mapOf("空腹血糖" to "high", "丙氨酸氨基转移酶(ALT)" to "high", "血红蛋白" to "low", "总胆固醇" to "normal"), stored)
            assertEquals(setOf("2024-05-12"), Store.shared.metrics.map { it.reportDate }.toSet())
            assertEquals(1, Store.shared.metrics.map { it.reportID }.toSet().size)

            compose.onAllNodesWithText("好的")[0].performClick(); compose.settle()
            assertTrue(compose.present("最新报告 · 2024-05-12"))
            assertTrue(compose.present("需关注 · 3 项"))
            assertTrue(compose.present("4 项指标 · 3 项需关注 · 最新"))

            val photo = photoOf(listOf("体检日期 2024-11-20", "空腹血糖 6.6 mmol/L 3.9-6.1",
                "丙氨酸氨基转移酶(ALT) 45 U/L 9-50", "血红蛋白 135 g/L 130-175", "总胆固醇 5.9 mmol/L <5.2"))
            compose.onAllNodesWithText("更新报告")[0].performScrollTo().performClick(); compose.settle()
            app.pickerReturns(Uri.fromFile(photo))
            compose.waitUntil(120_000) { compose.present("识别提示") }
            // values and flags (OCR may misread a rare character of a name)
            val later = Store.shared.metrics.filter { it.reportDate == "2024-11-20" }.map { it.value to it.statusRaw }
            assertEquals(listOf("6.6" to "high", "45" to "normal", "135" to "normal", "5.9" to "high"), later)
            compose.onAllNodesWithText("好的")[0].performClick(); compose.settle()
            assertTrue(compose.present("共 2 份报告"))
            assertTrue(compose.present("趋势 · 4 项"))
        }
    }
}
