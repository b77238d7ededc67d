package cn.mellatec.health.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.ai.AssessStore
import cn.mellatec.health.ai.GeneReportMerger
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The stand-in holds two reports for this examinee; both name the same CYP2C19 result. */
    private val phone = "13900001111"

    @Test
    fun importsTwoReportsByOtpAndMergesThem() {
        launchApp()
        compose.settle()
        compose.tap("健康档案")

        // from the Archive tab
        compose.tap("导入")
        compose.importGeneReport(phone, "王明", "全基因组健康解读报告")
        compose.waitFor("报告已导入")
        compose.tap("好的")
        val first = GeneReportStore.loadStructured()!!
        assertEquals(1, first.sources!!.size)
        assertEquals(GeneReportMerger.cards(first.sources!!).size, Store.shared.genes.size)
        // the plan was assessed again with the report's signals, and guidance follows the new report
        assertTrue(AssessStore.lastLoadSucceeded)
        assertEquals(Store.shared.healthProfiles.first().geneSignalsJSON, AssessStore.geneSignalsRaw)
        compose.waitUntil(20_000) { HealthGuidanceStore.report?.guidance?.status == "complete" }
        compose.settle()

        // and a second report from the gene report screen
        compose.tap(" 基因报告")
        compose.tap("添加另一份索真报告")
        compose.importGeneReport(phone, "王明", "药物基因组检测报告")
        compose.waitFor("已合并 2 份索真报告", substring = true)
        compose.tap("好的")

        val merged = GeneReportStore.loadStructured()!!
        val sources = merged.sources!!
        assertEquals(2, sources.size)
        // the result both reports hold is one item with both reports as evidence, and one card
        val pgx = merged.sections.first { it.key == "pgx" }.items
        assertEquals(pgx.size, pgx.map { it.copy(sourceID = null, sourceReportTitles = null, evidenceIDs = null) }.distinct().size)
        assertTrue(pgx.any { it.evidenceIDs!!.size == 2 && it.sourceReportTitles!!.size == 2 })
        assertEquals(GeneReportMerger.cards(sources).size, Store.shared.genes.size)
        assertTrue(Store.shared.genes.size < sources.sumOf { it.cards.size })
        val signals = Json.parseToJsonElement(Store.shared.healthProfiles.first().geneSignalsJSON!!).jsonObject
        assertEquals(2, signals["source"]!!.jsonObject["report_count"]!!.jsonPrimitive.int)
        assertTrue(signals["pgx"]!!.jsonObject.isNotEmpty())
        // the archive's guidance store reads the merged report again
        assertEquals(2, HealthGuidanceStore.report!!.sources!!.size)
        assertTrue(compose.onScreen("已合并报告"))
    }
}
