/*
 * Checks how gene-report imports are folded into one stored report. GeneReportMerger.merge takes
 * the data merged so far, or null, and one GeneSourceImport, and either returns the new merged
 * data or throws GeneSourceFailure carrying a code. The helpers build valid imports by default:
 * the owner is shared, the signature is not empty, the signals are an empty JSON object and the
 * count matches the cards. Each test then changes one field to provoke a refusal, or chains merges
 * so that each result feeds the next call. After that it reads sources, sections, highlights,
 * cards and signals off the result.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.GeneCard
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportMerger
import cn.mellatec.health.ai.GeneReportSource
import cn.mellatec.health.ai.GeneSourceFailure
import cn.mellatec.health.ai.GeneSourceImport
import cn.mellatec.health.data.Medication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneReportMergerTest {
    /**
     * The name is used as both sourceID and name, sub joins the name and level with a full-width
     * colon, badge repeats the level and every item shares group "G".
     */
    private fun item(name: String, level: String) =
        GeneReportData.Item(sourceID = name, name = name, sub = "$name：$level", level = level, badge = level, group = "G")

    /**
     * The date's final digit is the report ID's last character, so "r2" dates after "r1". The
     * evidence ID and the default signature are both derived from the report ID, and count is
     * always items.size unless a test builds the import itself.
     */
    private fun import(
        report: String,
        items: List<GeneReportData.Item>,
        owner: String = "own-1",
        signature: String = "sig-$report",
        signals: String = "{}",
    ) = GeneSourceImport(
        report = GeneReportData(GeneReportData.Meta(name = "王明"), emptyList(), listOf(GeneReportData.Section("pgx", "用药安全", "", "pills", "warmOrange", items))),
        gene_cards = items.map { GeneCard(it.name, "用药", it.sub, "sage", "pgx") },
        gene_signals_json = signals,
        count = items.size,
        limitations = listOf("风险等级是人群统计结果"),
        source = GeneReportSource(owner, report, "报告 $report", "v1", "2025-01-0${report.last()}", "ev-$report", signature),
    )

    @Test
    fun aReportWithoutSignatureOrOfAnotherExamineeIsRefused() {
        // An empty signature alone is enough for the import to be refused with INVALID_REPORT.
        val unsigned = assertThrows(GeneSourceFailure::class.java) {
            GeneReportMerger.merge(null, import("r1", listOf(item("CYP2C19", "high")), signature = ""))
        }
        assertEquals("INVALID_REPORT", unsigned.code)
        // a count that doesn't match the cards, or signals that aren't a JSON object, are refused too
        val miscounted = import("r1", listOf(item("CYP2C19", "high")))
        assertThrows(GeneSourceFailure::class.java) {
            // One card but a count of 2, so the count check fails even though the signature and
            // signals are valid.
            GeneReportMerger.merge(null, GeneSourceImport(miscounted.report, miscounted.gene_cards, "{}", 2, source = miscounted.source))
        }
        // "[]" parses as JSON but is an array, not an object, so it is refused.
        assertThrows(GeneSourceFailure::class.java) { GeneReportMerger.merge(null, import("r1", listOf(item("CYP2C19", "high")), signals = "[]")) }

        // r1 is stored under owner "own-1", and r2 is then offered under "own-2". The owner is the
        // first GeneReportSource field, so the mismatch is reported as SUBJECT_MISMATCH rather
        // than INVALID_REPORT.
        val stored = GeneReportMerger.merge(null, import("r1", listOf(item("CYP2C19", "high"))))
        val family = assertThrows(GeneSourceFailure::class.java) {
            GeneReportMerger.merge(stored, import("r2", listOf(item("VKORC1", "mid")), owner = "own-2"))
        }
        assertEquals("SUBJECT_MISMATCH", family.code)
    }

    @Test
    fun aSecondReportMergesAndTheSameReportAgainReplaces() {
        // r1 holds CYP2C19 and SLCO1B1, and r2 holds CYP2C19 and VKORC1. Sources stay in import
        // order, and items are de-duplicated by name in first-seen order. The shared CYP2C19
        // collects one "report/name" evidence ID from each source, and the subtitle counts the 3
        // merged items.
        val first = GeneReportMerger.merge(null, import("r1", listOf(item("CYP2C19", "high"), item("SLCO1B1", "normal"))))
        val both = GeneReportMerger.merge(first, import("r2", listOf(item("CYP2C19", "high"), item("VKORC1", "mid"))))
        assertEquals(listOf("r1", "r2"), both.sources!!.map { it.source.report_id })
        val items = both.sections.first { it.key == "pgx" }.items
        assertEquals(listOf("CYP2C19", "SLCO1B1", "VKORC1"), items.map { it.name })
        assertEquals(listOf("r1/CYP2C19", "r2/CYP2C19"), items[0].evidenceIDs)
        assertEquals("3 项检测结果", both.sections.first { it.key == "pgx" }.subtitle)
        // limitations come once, as their own section; the high result leads the highlights
        assertEquals(1, both.sections.first { it.key == "limitations" }.items.size)
        // Only CYP2C19 (high) and VKORC1 (mid) become highlights; the normal SLCO1B1 does not.
        assertEquals(listOf("CYP2C19", "VKORC1"), both.highlights.map { it.name })
        // The meta date is the later source's date.
        assertEquals("2025-01-02", both.meta.date)
        // Four raw cards (two per source) collapse to 3 because CYP2C19 appears in both sources.
        assertEquals(3, GeneReportMerger.cards(both.sources!!).size)

        // A second r2 import replaces the stored r2 source instead of adding a third. CYP2C19
        // survives through r1, the item order is unchanged and VKORC1 now reads high.
        val again = GeneReportMerger.merge(both, import("r2", listOf(item("VKORC1", "high"))))
        assertEquals(2, again.sources!!.size)
        assertEquals(listOf("CYP2C19", "SLCO1B1", "VKORC1"), again.sections.first { it.key == "pgx" }.items.map { it.name })
        assertEquals("high", again.sections.first { it.key == "pgx" }.items.last().level)
    }

    @Test
    fun signalsKeepTheHigherRiskAndAWarning() {
        // For the same disease, low and high merge to high with a note that the reports disagree.
        // For the same drug, warn outranks ok, and the phenotypes are joined with a full-width
        // semicolon in source order.
        val a = import("r1", listOf(item("A", "high")), signals = """{"diseases":{"冠心病":{"risk":"low","note":"一般"}},"pgx":{"华法林":{"kind":"warn","phenotype":"慢代谢","note":"减量"}}}""")
        val b = import("r2", listOf(item("B", "mid")), signals = """{"diseases":{"冠心病":{"risk":"high","note":"较高"}},"pgx":{"华法林":{"kind":"ok","phenotype":"正常代谢","note":""}}}""")
        val merged = GeneReportMerger.merge(GeneReportMerger.merge(null, a), b)
        val s = Json.parseToJsonElement(GeneReportMerger.signals(merged.sources!!)).jsonObject
        val disease = s["diseases"]!!.jsonObject["冠心病"]!!.jsonObject
        assertEquals("high", disease["risk"]!!.jsonPrimitive.content)
        assertTrue(disease["note"]!!.jsonPrimitive.content.contains("不同报告的风险结论不一致"))
        val drug = s["pgx"]!!.jsonObject["华法林"]!!.jsonObject
        assertEquals("warn", drug["kind"]!!.jsonPrimitive.content)
        assertEquals("慢代谢；正常代谢", drug["phenotype"]!!.jsonPrimitive.content)
    }

    /** A gene finding leaves the archive's focus only where a medicine item stands for it. */
    @Test
    fun aGeneFindingGivesWayOnlyToAMedicineItem() {
        val pgx = item("CYP2C19 · 氯吡格雷", "high")
        // The only highlight points at the pgx item, so the gene side offers exactly one focus
        // entry.
        val report = GeneReportData(GeneReportData.Meta(), listOf(GeneReportData.Highlight(pgx.id, pgx.name, "high", "high", "pgx")),
            listOf(GeneReportData.Section("pgx", "用药安全", "", "pills", "warmOrange", listOf(pgx))))
        // FocusFeed is built with only this report and one medication, and the returned entry IDs
        // are compared.
        fun focus(med: Medication) = FocusFeed.build(emptyList(), report, listOf(med), emptyList(), emptyList()).map { it.id }
        val taking = Medication(name = "氯吡格雷")
        // A medication being taken whose name matches the drug half of the item name replaces the
        // gene entry with "med/uid".
        assertEquals(listOf("med/${taking.uid}"), focus(taking))
        // An archived medication of the same name does not count, so the gene entry stays.
        assertEquals(listOf("gene/${pgx.id}"), focus(Medication(name = "氯吡格雷", archived = true)))
    }
}
