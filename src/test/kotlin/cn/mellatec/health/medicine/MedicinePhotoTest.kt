package cn.mellatec.health.medicine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import cn.mellatec.health.MainActivity
import cn.mellatec.health.Stub
import cn.mellatec.health.TGApplication
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.notoSansCjk
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Adds a medication from a photo of its box. The system photo picker can't open under Robolectric, so
 * the test answers the picker's request as the picker does (a content URI the media provider serves),
 * and the app's own code reads, downscales and recognizes it: med-parse on the stand-in, which reads
 * the label with tesseract. The label is drawn with java.awt in the Noto CJK font that Robolectric's
 * native-runtime jar carries (its native graphics don't run on Linux Arm; the jar's fonts do).
 */
@RunWith(RobolectricTestRunner::class)
class MedicinePhotoTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun label(): ByteArray {
        val cjk = notoSansCjk()
        val image = BufferedImage(1000, 640, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 1000, 640)
            color = Color.BLACK
            font = cjk.deriveFont(48f); drawString("阿托伐他汀钙片", 40, 70)
            font = cjk.deriveFont(34f)
            listOf("Atorvastatin Calcium Tablets", "20mg x 7片", "【通用名称】阿托伐他汀钙片", "【商品名称】立普妥",
                "【适应症】高胆固醇血症", "【用法用量】口服，一日1次，每次1片，饭后服用。", "生产企业：辉瑞制药有限公司")
                .forEachIndexed { i, line -> drawString(line, 40, 140 + i * 70) }
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Opens the album picker from the cabinet's "+" menu and hands back [photo] as the picker would. */
    private fun pick(scenario: ActivityScenario<MainActivity>, photo: ByteArray, n: Int) {
        compose.tapTopRight()
        compose.tapShown("从相册选择")
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$n")
        shadowOf(TGApplication.instance.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.settle()
    }

    @Test
    fun aLabelPhotoGoesThroughMedParseToAFilledReview() {
        // A gene report the user imported earlier, with a result on statins.
        GeneReportStore.saveStructured(GeneReportData.fromCards(listOf(
            GeneItem(gene = "SLCO1B1", domain = "降脂", detail = "阿托伐他汀等他汀类药物慢代谢，需减量", category = "pgx"))))
        grantNotifications()
        val scenario = launchApp()
        compose.settle()
        compose.tapShown("健康档案")
        compose.tapShown("个人药箱")

        // With the recognition service out of reach the review still opens, to be filled by hand.
        Stub.point(false)
        pick(scenario, label(), 1)
        compose.tapShown("开始识别")
        compose.waitUntil(timeoutMillis = 60_000) { compose.shown("核对药品信息") >= 0 }
        compose.settle()
        assertTrue(compose.shown("识别服务暂时不可用，可以先手动填写药品信息。") >= 0)
        assertTrue(compose.shown("先填写药品名称") >= 0)
        compose.tapShown("取消")

        Stub.point(true)
        pick(scenario, label(), 2)
        assertTrue(compose.shown("确认照片") >= 0)
        compose.tapShown("开始识别")
        compose.waitUntil(timeoutMillis = 120_000) { compose.shown("核对药品信息") >= 0 }
        compose.settle()
        // Filled from the label: name, brand, strength, what it is for, and rules from its usage.
        assertTrue(compose.shown("阿托伐他汀钙片") >= 0)
        assertTrue(compose.shown("立普妥") >= 0)
        assertTrue(compose.shown("高胆固醇血症") >= 0)
        assertTrue(compose.shown("已按说明书预填") >= 0)
        assertTrue(compose.shown("你的基因报告里有相关提示") >= 0)
        compose.tapShown("核对无误，加入药箱")

        val med = Store.shared.meds.single()
        assertEquals(listOf("阿托伐他汀钙片", "立普妥", "降脂药", "after"), listOf(med.name, med.brand, med.category, med.meal))
        assertTrue(med.strength.startsWith("20mg"))
        assertEquals(listOf("08:00"), med.timesRaw)
        assertNotNull(med.photo)
        assertEquals(setOf("tg.med.r.08:00"), alarmsById().keys.filter { it.startsWith("tg.med.r.") }.toSet())
        compose.tapShown("阿托伐他汀钙片")
        assertTrue(compose.shown("用药规则") >= 0)
        // The detail's thumbnail opens the photo full screen, in a window of its own.
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(58.dp.toPx(), 114.dp.toPx())) }
        compose.settle()
        assertEquals(2, compose.onAllNodes(isRoot()).fetchSemanticsNodes().size)
    }
}
