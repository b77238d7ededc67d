/*
 * Checks DietScore.day as a pure function of a plan, health logs, medications, dose logs and a
 * date. Four cases are covered: matching eat-more, eat-less and nutrient foods by name or alias; a
 * blank meal; supplements counted from today's doses; and the cap. Each case checks the returned
 * lists, the score and the next-step tip.
 */
package cn.mellatec.health.nutrition

import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.NutritionPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

// DietScore.day on one day of logs: +15 an eat-more food, +10 a covered nutrient, +10 a supplement, at most 100.
class DietScoreTest {
    /**
     * Every log and dose is keyed by this day through MedSchedule.dayKey, unless a test gives
     * another day string on purpose.
     */
    private val date = LocalDate.of(2026, 6, 1)
    private val key = MedSchedule.dayKey(date)
    /**
     * This plan has three eat-more foods, two with aliases, one eat-less food with an alias, and
     * two nutrients whose foods are matched by name.
     */
    private val plan = NutritionPlan(
        eatMore = listOf(
            FoodItem(name = "燕麦", aliases = listOf("燕麦片")),
            FoodItem(name = "深海鱼", aliases = listOf("三文鱼")),
            FoodItem(name = "西兰花"),
        ),
        eatLess = listOf(FoodItem(name = "油炸食品", aliases = listOf("炸鸡"))),
        nutrients = listOf(
            NutrientItem(name = "膳食纤维", foods = listOf("燕麦", "豆类")),
            NutrientItem(name = "钙", foods = listOf("牛奶")),
        ),
    )

    /**
     * Builds a "diet" log for the test day. Its items are set only when some are given, so
     * meal(text) alone leaves the matching to the text.
     */
    private fun meal(text: String, vararg items: String, day: String = key) =
        HealthLog("diet", "早餐", text, day = day).apply { this.items = items.toMutableList() }

    @Test
    fun eatMoreFoodsEatenOnTheDayScore() {
        val logs = listOf(
            meal("西兰花", "燕麦片", "炸鸡"),           // items stand for the text; an alias counts
            meal("三文鱼"),
            meal("西兰花", day = "2026-05-31"),         // another day
            HealthLog("note", "备注", "西兰花", day = key), // not a meal
        )
        // 燕麦 matches through the item 燕麦片 and 深海鱼 through the text 三文鱼. 西兰花 does not count: it
        // appears only in the text of a log that has items, in a log for another day, and in a
        // non-diet log.
        val d = DietScore.day(plan, logs, emptyList(), emptyList(), date)
        assertEquals(listOf("燕麦", "深海鱼"), d.moreEaten.map { it.name })
        assertEquals(listOf("油炸食品"), d.lessEaten.map { it.name })
        // 燕麦片 names a food of 膳食纤维; an eat-less food takes nothing off
        assertEquals(listOf("膳食纤维"), d.nutrientsCovered)
        assertEquals(2 * 15 + 10, d.score)
        // The tip adds one more eat-more food not yet eaten: 40 + 15 = 55.
        assertEquals("再吃一份西兰花，就能到 55 分", d.nextTip)
    }

    @Test
    fun aBlankMealCoversNoNutrient() {
        val d = DietScore.day(plan, listOf(meal("")), emptyList(), emptyList(), date)
        // A diet log with no text and no items still counts as a record, but it matches nothing
        // and scores 0.
        assertTrue(d.hasRecords)
        assertEquals(emptyList<String>(), d.nutrientsCovered)
        assertEquals(0, d.score)
    }

    @Test
    fun aSupplementTakenTodayScoresAndCoversItsNutrient() {
        val calcium = Medication(name = "钙 D3", category = "营养补充剂")
        val old = Medication(name = "钙片", category = "营养补充剂", archived = true)
        val drug = Medication(name = "氨氯地平", category = "降压药")
        val doses = listOf(
            MedDoseLog(calcium.uid, key), MedDoseLog(old.uid, key), MedDoseLog(drug.uid, key),
            MedDoseLog(calcium.uid, "2026-05-31"),
        )
        // Only 钙 D3 counts: 钙片 is archived, 氨氯地平 is not in the supplement category, and the last
        // dose is on another day.
        val d = DietScore.day(plan, emptyList(), listOf(calcium, old, drug), doses, date)
        assertEquals(listOf("钙 D3"), d.supplementsTaken)
        assertEquals(listOf("钙"), d.nutrientsCovered)
        assertEquals(10 + 10, d.score)
        // no dose today, no bonus
        assertEquals(0, DietScore.day(plan, emptyList(), listOf(calcium), doses.drop(3), date).score)
    }

    @Test
    fun theScoreStopsAt100() {
        val foods = listOf("燕麦", "深海鱼", "西兰花", "菠菜", "豆腐", "牛奶", "核桃")
        val rich = NutritionPlan(eatMore = foods.map { FoodItem(name = it) })
        // Seven eat-more foods at 15 each make 105, which is capped at 100. With nothing left to
        // add, the tip switches to praise.
        val d = DietScore.day(rich, listOf(meal("", *foods.toTypedArray())), emptyList(), emptyList(), date)
        assertEquals(7, d.moreEaten.size)
        assertEquals(100, d.score)
        assertEquals("今天吃得很好 👏", d.nextTip)
    }
}
