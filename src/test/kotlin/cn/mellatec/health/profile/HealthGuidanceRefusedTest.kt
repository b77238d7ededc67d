/*
 * Checks what happens when the server refuses a report's source signature. The test stores a
 * report whose only source is signed "forged" and opens the profile tab. It waits for the
 * signature error, then checks that no guidance was stored and that generation has stopped. Last,
 * it checks that the generate button is still offered.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportSource
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.GeneStoredReport
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthGuidanceRefusedTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aReportWhoseSignatureTheServerRefusesGetsNoGuidance() {
        // The evidence ID follows the "owner/report@version#index" pattern, while the signature
        // does not match, so guidance generation is the step that fails.
        val source = GeneReportSource("own-1", "rep-1", "全基因组健康解读报告", "v1", "2025-01-01", "own-1/rep-1@v1#0", "forged")
        val section = GeneReportData.Section("disease", "疾病风险", "", "heart.text.square", "terracotta", listOf(GeneReportData.Item(name = "冠心病", level = "high")))
        // The stored source is carried as a GeneStoredReport inside the saved report, so guidance
        // generation has a source to send.
        GeneReportStore.saveStructured(
            GeneReportData(
                GeneReportData.Meta(name = "王明"), emptyList(), listOf(section),
                listOf(GeneStoredReport(source, GeneReportData.Meta(name = "王明"), listOf(section), emptyList(), emptyList(), "{}", emptyList())),
            ),
        )
        launchApp()
        compose.settle()
        compose.tap("健康档案")
        compose.waitFor("报告来源签名不符，请重新导入报告。")

        // The refusal leaves the stored guidance null instead of saving a partial or failed
        // result.
        assertNull(GeneReportStore.loadStructured()!!.guidance)
        // generating must be false once the refusal is handled, otherwise the UI would keep
        // showing progress.
        assertFalse(HealthGuidanceStore.generating)
        // the report stays and can be generated again
        assertTrue(compose.onScreen("生成"))
    }
}
