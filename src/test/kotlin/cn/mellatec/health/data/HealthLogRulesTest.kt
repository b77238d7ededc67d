/*
 * Pins the rule-based side of health logging. It covers the blood-pressure and glucose flag
 * thresholds, which alarm redFlag raises first from free text and recent logs, and how localParse
 * splits one mixed sentence into typed HealthLog entries. The log helper defaults flag to alert,
 * so readings passed to redFlag count as alerts unless a test says otherwise.
 */
package cn.mellatec.health.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthLogRulesTest {
    private fun log(kind: String, v1: Double, v2: Double = 0.0, flag: String = "alert") =
        HealthLog(kind = kind, v1 = v1, v2 = v2, flag = flag)

    @Test
    fun flagsMarkTheThresholds() {
        // Alert starts at systolic 180 or diastolic 110, high at 140 or 90, so 139/89 is the top
        // of normal; 85/60 reads as low.
        assertEquals("alert", HealthLogRules.bpFlag(180.0, 100.0))
        assertEquals("alert", HealthLogRules.bpFlag(130.0, 110.0))
        assertEquals("high", HealthLogRules.bpFlag(140.0, 80.0))
        assertEquals("high", HealthLogRules.bpFlag(130.0, 90.0))
        assertEquals("normal", HealthLogRules.bpFlag(139.0, 89.0))
        assertEquals("low", HealthLogRules.bpFlag(85.0, 60.0))
        // 0/0 is normal, so an unset reading raises no flag.
        assertEquals("normal", HealthLogRules.bpFlag(0.0, 0.0))

        // Glucose below 3.9 is alert, 3.9 up to just under 11.1 is normal, 11.1 through 16.7 is
        // high and 16.8 is alert again.
        assertEquals("alert", HealthLogRules.glucoseFlag(3.8))
        assertEquals("normal", HealthLogRules.glucoseFlag(3.9))
        assertEquals("high", HealthLogRules.glucoseFlag(11.1))
        assertEquals("high", HealthLogRules.glucoseFlag(16.7))
        assertEquals("alert", HealthLogRules.glucoseFlag(16.8))
        // 0.0 is normal, like an unset blood pressure.
        assertEquals("normal", HealthLogRules.glucoseFlag(0.0))
    }

    @Test
    fun redFlagTakesWordsThenBloodPressureThenGlucose() {
        val bp = log("bp", 185.0, 115.0)
        val lowSugar = log("glucose", 3.2)
        // Words come first: the chest-tightness phrase wins over an alerting blood pressure, and
        // its message carries 120.
        assertTrue(HealthLogRules.redFlag("突然胸闷", listOf(bp))!!.message.contains("120"))
        // With no words, blood pressure outranks glucose even though the glucose log comes first
        // in the list.
        assertTrue(HealthLogRules.redFlag("", listOf(lowSugar, bp))!!.message.startsWith("血压 185/115"))
        assertTrue(HealthLogRules.redFlag("", listOf(lowSugar))!!.message.startsWith("血糖 3.2 偏低"))
        // 18.0 prints as 18 in the message, with no decimal.
        assertTrue(HealthLogRules.redFlag("", listOf(log("glucose", 18.0)))!!.message.startsWith("血糖 18 明显偏高"))
        // A reading flagged high rather than alert, with words that hold no red-flag phrase, gives
        // null.
        assertNull(HealthLogRules.redFlag("有点头疼", listOf(log("bp", 150.0, 95.0, "high"))))
    }

    @Test
    fun localParseSplitsAMixedSentence() {
        val text = "早上血压150/95，血糖7.2，体重130斤，睡了5个小时，快走半小时，有点头疼头痛，心情不错。早餐吃了一碗粥和青菜炒肉"
        // The batch id and source pass through to each entry, and every entry keeps the whole raw
        // text.
        val out = HealthLogRules.localParse(text, "b1", "text")
        assertEquals(listOf("bp", "glucose", "weight", "sleep", "exercise", "symptom", "mood", "diet"), out.map { it.kind })
        assertTrue(out.all { it.batch == "b1" && it.rawText == text })
        val (bp, sugar, weight, sleep, walk) = out
        assertEquals("150/95 mmHg · 偏高" to "high", bp.valueText to bp.flag)
        assertEquals("7.2 mmol/L" to "normal", sugar.valueText to sugar.flag)
        // 130 斤 becomes 65.0 kg, half the number.
        assertEquals(65.0, weight.v1, 0.0)
        // Five hours of sleep is flagged low.
        assertEquals("约 5 小时 · 偏少" to "low", sleep.valueText to sleep.flag)
        // 半小时 is read as 30 minutes of the named activity.
        assertEquals("快走" to 30.0, walk.title to walk.v1)
        // Two headache words in a row yield one symptom entry, since the list holds only eight
        // kinds.
        assertEquals("头痛", out[5].title)
        assertEquals("不错" to 4.0, out[6].valueText to out[6].v1)
        // The meal's items come out as bare food words, without the measure word or the cooking
        // verb.
        assertEquals("早餐" to listOf("粥", "青菜", "肉"), out[7].title to out[7].items)

        // duration before the sport, a pill rather than a meal, and a text with nothing in it (a
        // date is no blood pressure, a negated 开心 no good mood)
        val yoga = HealthLogRules.localParse("二十分钟的瑜伽，吃了药", "b2", "text")
        // A duration written before the sport still gives 20 minutes of exercise, and taking a
        // pill becomes a med entry with v1 0.0, not a diet entry.
        assertEquals(listOf("exercise" to 20.0, "med" to 0.0), yoga.map { it.kind to it.v1 })
        // single() shows that nothing was parsed: the 12/10 date is no reading and the negated
        // mood is no mood, so the whole text becomes one note.
        val note = HealthLogRules.localParse("12/10 去医院复查，不开心", "b3", "text").single()
        assertEquals("note" to "12/10 去医院复查，不开心", note.kind to note.valueText)
    }
}
