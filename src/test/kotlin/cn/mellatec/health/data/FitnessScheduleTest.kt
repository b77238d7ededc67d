/*
 * Pins FitnessSchedule.progress over one fixed week. From a plan (or none), a list of workouts and
 * a current instant, it reports this week's counted minutes, strength sessions, active weekdays
 * and targets. at() builds each timestamp as a day offset from the fixed Monday plus an hour.
 */
package cn.mellatec.health.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime

class FitnessScheduleTest {
    private val monday = LocalDate.of(2026, 6, 1)
    /**
     * day is an offset from the fixed Monday, so -1 is the Sunday before and 2 is Wednesday;
     * millis() gives the form that Workout.start takes.
     */
    private fun at(day: Long, hour: Int) = LocalDateTime.of(monday.plusDays(day), java.time.LocalTime.of(hour, 0)).millis()

    @Test
    fun progressCountsThisWeekUpToNow() {
        val now = at(2, 18)   // Wednesday 18:00
        val workouts = listOf(
            Workout(minutes = 30, start = at(0, 7)),                                // 30
            Workout(minutes = 20, intensity = "hard", start = at(1, 7)),            // 40
            Workout(kind = "strength", minutes = 20, start = at(1, 9)),             // 20
            Workout(kind = "strength", minutes = 20, start = at(1, 19)),            // 20, same day
            Workout(minutes = 5, intensity = "easy", start = at(2, 8)),             // 2, under 10 min
            Workout(minutes = 30, start = at(1, 7), duplicateOf = "x"),             // a duplicate
            Workout(minutes = 60, start = at(-1, 9)),                               // last Sunday
            Workout(minutes = 60, start = at(2, 20)),                               // later today
        )
        val p = FitnessSchedule.progress(null, workouts, now)
        // 112 = 30 + 40 + 20 + 20 + 2, the per-workout amounts in the comments above; the
        // duplicate, last Sunday's and later-today entries add nothing.
        assertEquals(112, p.minutes)
        // Two strength workouts fall on the same Tuesday, yet the count is 1.
        assertEquals(1, p.strength)
        // With Monday as 1, the set names Monday and Tuesday; Wednesday's 5-minute easy entry,
        // under 10 minutes, makes no active day.
        assertEquals(setOf(1, 2), p.activeDays)
        // Without a plan, both targets are 0.
        assertEquals(0 to 0, p.minutesTarget to p.strengthTarget)

        val weekly = FitnessPlan(weeklyMinutes = 150, strengthTimes = 2)
        val w = FitnessSchedule.progress(weekly, workouts, now)
        assertEquals(150 to 2, w.minutesTarget to w.strengthTarget)

        val daily = FitnessPlan(mode = "daily", sessions = listOf(
            PlanSession(minutes = 30, weekdays = listOf(1, 3, 5)),
            PlanSession(activity = "深蹲", kind = "strength", minutes = 20),
        ))
        val d = FitnessSchedule.progress(daily, workouts, now)
        // 110 matches 30 minutes on each of weekdays 1, 3 and 5 (90) plus the 20-minute strength
        // session once (20), and that one strength session gives the strength target of 1.
        assertEquals(110 to 1, d.minutesTarget to d.strengthTarget)
    }
}
