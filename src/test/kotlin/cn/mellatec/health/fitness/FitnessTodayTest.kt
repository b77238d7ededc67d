/*
 * Tests three parts of FitnessSchedule: which plan sessions fall on a date, when a session counts
 * as done against logged workouts, and the suggestion built from a WeekProgress. A plan in "daily"
 * mode returns the sessions whose weekdays hold the date's weekday. A plan left in its default
 * mode returns none. The suggestion reads the remaining minutes and strength counts against the
 * days left in the week.
 */
package cn.mellatec.health.fitness

import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.data.WeekProgress
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.millis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime

/** Today's sessions, when one counts as done, and the suggestion that the fitness screens show. */
class FitnessTodayTest {
    // Monday 9 June 2025 … Sunday 15 June
    private fun at(day: Int, hour: Int) = LocalDateTime.of(2025, 6, day, hour, 0).millis()

    /**
     * Weekdays run Monday = 1 to Sunday = 7, so Tuesday 10 June picks the strength session's 2 and
     * not the walk's 1, 3, 5.
     */
    private val walk = PlanSession(activity = "快走", minutes = 30, weekdays = listOf(1, 3, 5), time = "19:00")
    private val strength = PlanSession(activity = "力量训练", kind = "strength", minutes = 20, weekdays = listOf(2, 4), time = "07:00")
    private val stretch = PlanSession(activity = "拉伸", kind = "flex", minutes = 10)
    private val daily = FitnessPlan(mode = "daily", sessions = listOf(walk, strength, stretch))
    /**
     * No mode is given here, and todaySessions returns an empty list for this plan even on a day
     * in a session's weekdays.
     */
    private val weekly = FitnessPlan(weeklyMinutes = 150, strengthTimes = 2, sessions = listOf(walk, strength))

    @Test
    fun todaysSessionsAndWhenOneIsDone() {
        val tuesday = LocalDate.of(2025, 6, 10)
        assertEquals(listOf(strength), FitnessSchedule.todaySessions(daily, tuesday))
        assertEquals(emptyList<PlanSession>(), FitnessSchedule.todaySessions(weekly, tuesday))
        val wednesday = LocalDate.of(2025, 6, 11)
        // done by a checked-off record of any length, or a similar one of at least 70% of its minutes
        assertTrue(FitnessSchedule.isDone(walk, wednesday, listOf(Workout("快走", minutes = 5, start = at(11, 19), planSessionID = walk.id))))
        // 70% of the walk's 30 minutes is 21, so a similar 21-minute jog counts and the 20-minute
        // one that follows does not.
        assertTrue(FitnessSchedule.isDone(walk, wednesday, listOf(Workout("慢跑", minutes = 21, start = at(11, 6)))))
        assertFalse(FitnessSchedule.isDone(walk, wednesday, listOf(Workout("慢跑", minutes = 20, start = at(11, 6)))))
        // Full length and the same activity, but logged on Tuesday 10th, so it does not count for
        // Wednesday.
        assertFalse(FitnessSchedule.isDone(walk, wednesday, listOf(Workout("快走", minutes = 30, start = at(10, 19)))))
    }

    @Test
    fun suggestionForWhatIsLeft() {
        fun progress(minutes: Int, strength: Int) = WeekProgress().apply {
            this.minutes = minutes; this.strength = strength; minutesTarget = 150; strengthTarget = 2
        }
        // The first case has both targets met. The second has minutes short but strength first.
        // The third needs 150 minutes over 7 days: 150 / 7 ≈ 21.4, which shows as 22, so the daily
        // share is rounded up.
        assertEquals("本周目标已完成，今天轻松活动或休息都可以。",
            FitnessSchedule.suggestion(weekly, progress(150, 2), LocalDate.of(2025, 6, 13)))
        // Friday leaves 3 days for 2 strength sessions
        assertEquals("还差 2 次力量，今天可以做力量训练 20 分钟。",
            FitnessSchedule.suggestion(weekly, progress(100, 0), LocalDate.of(2025, 6, 13)))
        // Monday: 150 minutes over 7 days
        assertEquals("本周还差 150 分钟，今天快走 22 分钟左右就能跟上进度。",
            FitnessSchedule.suggestion(weekly, progress(0, 0), LocalDate.of(2025, 6, 9)))
    }
}
