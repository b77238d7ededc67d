package cn.mellatec.health.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.mellatec.health.settle
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** From the Archive tab to CheckupArchiveView, as a person taps there. */
fun ComposeTestRule.openCheckupArchive() {
    onAllNodesWithText("健康档案")[0].performClick(); settle()
    onAllNodesWithText("体检报告", substring = true)[0].performClick(); settle()
}

/** Whether some node (in any window) shows [text], whole or as a part with [substring]. */
fun ComposeTestRule.present(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The texts of the first node (merged, in any window) that shows [text]. */
fun ComposeTestRule.textsOf(text: String, substring: Boolean = false): List<String> =
    onAllNodesWithText(text, substring).fetchSemanticsNodes()[0].config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/**
 * The system picker can't show under Robolectric: this hands [uris] back to the activity for the
 * picker that the app just launched, the way the picker's result arrives on a phone (through the
 * activity's ActivityResultRegistry, to the app's own launcher callback).
 */
fun ActivityScenario<*>.pickerReturns(vararg uris: Uri) = onActivity { a ->
    val request = shadowOf(a).nextStartedActivityForResult
    val data = Intent().setData(uris[0])
    if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
    (a as ComponentActivity).activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, data)
}

/** A one-page PDF with a text layer, one line each; Chinese in Droid Sans Fallback, the rest in
 *  Droid Sans (both come with Robolectric's native runtime). */
fun writePdf(file: File, lines: List<String>): File {
    PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
    PDDocument().use { doc ->
        val han = PDType0Font.load(doc, CheckupPdfImportTest::class.java.getResourceAsStream("/fonts/DroidSansFallback.ttf"))
        val latin = PDType0Font.load(doc, CheckupPdfImportTest::class.java.getResourceAsStream("/fonts/DroidSans.ttf"))
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        PDPageContentStream(doc, page).use { s ->
            s.beginText(); s.setLeading(22f); s.newLineAtOffset(50f, 780f)
            for (line in lines) {
                Regex("[\\u4e00-\\u9fff]+|[^\\u4e00-\\u9fff]+").findAll(line).forEach {
                    s.setFont(if (it.value[0] in '\u4e00'..'\u9fff') han else latin, 14f)
                    s.showText(it.value)
                }
                s.newLine()
            }
            s.endText()
        }
        doc.save(file)
    }
    return file
}
