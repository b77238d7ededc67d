/*
 * Tests FitnessDedup's two rules: which pairs of activity name and kind count as similar, and
 * which workouts a synced one claims by setting their duplicateOf to its uid. The expected results
 * show that absorb changes the candidates in place. It never marks the synced workout itself, and
 * it leaves any record that is already marked unchanged.
 */
package cn.mellatec.health.fitness

import cn.mellatec.health.data.FitnessDedup
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.millis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** When a synced workout absorbs one logged by hand. */
class FitnessDedupTest {
    /**
     * 07:00 on a fixed day, in epoch millis. Adding 3,600,000 stays on the same day one hour
     * later, and subtracting 86,400,000 moves to the day before.
     */
    private val morning = LocalDateTime.of(2025, 6, 11, 7, 0).millis()

    @Test
    fun similarActivities() {
        assertTrue(FitnessDedup.similar("散步", "cardio", "快走", "cardio"))       // one word group
        assertTrue(FitnessDedup.similar("深蹲", "strength", "哑铃", "strength"))   // both strength
        assertFalse(FitnessDedup.similar("游泳", "cardio", "骑车", "cardio"))      // cardio by name only
    }

    @Test
    fun absorbWithinSameDayAndLength() {
        val hk = Workout("跑步", minutes = 30, start = morning, source = "healthkit")
        val close = Workout("慢跑", minutes = 45, start = morning + 3_600_000)       // 1.5×: absorbed
        val long = Workout("跑步", minutes = 50, start = morning)                     // over 1.6×
        val otherDay = Workout("跑步", minutes = 30, start = morning - 86_400_000)
        val marked = Workout("跑步", minutes = 30, start = morning, duplicateOf = "earlier")
        FitnessDedup.absorb(hk, listOf(hk, close, long, otherDay, marked))
        assertEquals(listOf(hk.uid, "", "", "earlier"), listOf(close, long, otherDay, marked).map { it.duplicateOf })
        assertEquals("", hk.duplicateOf)
    }
}
