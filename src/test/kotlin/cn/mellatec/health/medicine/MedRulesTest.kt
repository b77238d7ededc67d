/*
 * Tests rules behind the medicine screens. It checks how recognized label fields fill a Medication
 * draft, how doseText formats amounts, and how MedGeneMatcher.hint finds a gene card for a drug
 * name or falls back to the report's guidance. It also checks that MedicineService.parse rejects a
 * photo with no label. Each case builds its input in memory and reads the result straight from the
 * returned objects or the thrown error.
 */
package cn.mellatec.health.medicine

import cn.mellatec.health.Stub
import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.MedGeneMatcher
import cn.mellatec.health.ai.MedicineService
import cn.mellatec.health.ai.MedicineServiceError
import cn.mellatec.health.ai.ParsedMedicine
import cn.mellatec.health.ai.apply
import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.doseText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The rules the photo path and the gene hint rest on. */
@RunWith(RobolectricTestRunner::class)
class MedRulesTest {
    /**
     * Splices the raw suggested JSON into a fixed object that also carries the drug name.
     */
    private fun parsed(suggested: String) =
        ParsedMedicine(Json.parseToJsonElement("""{"name": "布洛芬缓释胶囊", "suggested": $suggested}""").jsonObject)

    @Test
    fun recognizedDoseRulesFillTheDraftWithinBounds() {
        // Six times a day gets the four default times; an unknown meal word and a zero amount keep the defaults.
        val six = Medication().also { it.apply(parsed("""{"times_per_day": 6, "amount": 0, "meal": "饭后"}""")) }
        // Six a day is more than the default times cover, so the draft gets the four defaults
        // rather than six.
        assertEquals(listOf("08:00", "12:00", "17:00", "21:30"), six.timesRaw)
        assertEquals(1.0 to "none", six.doseAmount to six.meal)
        // As needed keeps the times it had and sets no new ones.
        val prn = Medication(timesRaw = mutableListOf("09:00")).also {
            // as_needed wins over times_per_day, so the 3 is ignored and the draft keeps its one
            // 09:00.
            it.apply(parsed("""{"times_per_day": 3, "amount": 2, "unit": "粒", "as_needed": true}"""))
        }
        assertEquals(listOf(true, listOf("09:00"), 2.0, "粒"), listOf(prn.asNeeded, prn.timesRaw, prn.doseAmount, prn.doseUnit))
        // The name comes from the parsed object's top-level name, not from suggested.
        assertEquals("布洛芬缓释胶囊", prn.name)
        // A half dose shows as 0.5, and an amount that misses a whole number only past six digits as that number.
        assertEquals(listOf("0.5 片", "2 片"), listOf(0.5, 2.0000001).map { Medication(doseAmount = it).doseText })
    }

    @Test
    fun geneHintMatchesTheDrugWithoutItsSaltOrFormAndFallsBackToTheGuidance() {
        // One pgx card whose detail names 二甲双胍 without the 盐酸 salt or the 缓释片 form.
        val report = GeneReportData.fromCards(listOf(
            GeneItem(gene = "SLC22A1", domain = "降糖", detail = "二甲双胍疗效可能减弱，中间代谢", category = "pgx")))
        // The hint's title is the card's gene and domain joined by " · ".
        assertEquals("SLC22A1 · 降糖", MedGeneMatcher.hint(Medication(name = "盐酸二甲双胍缓释片"), report)?.title)
        // No card mentions 布洛芬 and there is no guidance yet, so there is no hint.
        assertNull(MedGeneMatcher.hint(Medication(name = "布洛芬缓释胶囊"), report))
        // Guidance section "medication", with an item whose title names the drug.
        report.guidance = GeneGuidance(sections = listOf(GeneGuidance.Section(key = "medication", items = listOf(
            GeneGuidance.Item(title = "布洛芬与胃黏膜", why = "止痛药伤胃的风险偏高", actions = listOf("饭后服用"))))))
        val hint = MedGeneMatcher.hint(Medication(name = "布洛芬缓释胶囊"), report)
        // The fallback hint takes the item's title, its action as advice, and level "mid".
        assertEquals(listOf("布洛芬与胃黏膜", "饭后服用", "mid"), listOf(hint?.title, hint?.advice, hint?.level))
    }

    @Test
    fun aPhotoWithNoLabelOnItIsNotTakenForAMedicine() {
        Stub.point()
        // A 600 × 400 all-white image with nothing drawn on it.
        val blank = BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 600, 400); dispose() }
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(blank, "jpg", it) }.toByteArray()
        // runCatching keeps the thrown error, which must be a MedicineServiceError carrying the
        // notMedicine message.
        val error = runCatching { runBlocking { MedicineService.parse(listOf(jpeg)) } }.exceptionOrNull()
        assertEquals(MedicineServiceError.notMedicine.message, (error as MedicineServiceError).message)
    }
}
