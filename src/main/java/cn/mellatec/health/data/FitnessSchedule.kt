/*
 * Turns a fitness plan and logged workouts into weekly progress, today's sessions, completion
 * checks and a daily suggestion. progress takes this week's non-duplicate workouts and sums
 * intensity-weighted minutes. It also counts distinct strength days and sets targets either from
 * per-session schedules or from weekly totals. suggestion reads that WeekProgress, and weekdays
 * run from 1 for Monday to 7 for Sunday throughout.
 */
package cn.mellatec.health.data

import java.time.LocalDate
import kotlin.math.ceil

object FitnessSchedule {

    /** 1(周一)…7(周日),与 PlanSession.weekdays 约定一致 */
    fun weekday(millis: Long): Int = millis.toLocalDate().dayOfWeek.value   // Mon=1 … Sun=7
    fun weekday(d: LocalDate): Int = d.dayOfWeek.value

    /**
     * Steps back the days since Monday; for example a Thursday (4) goes back 3 days.
     */
    fun weekStart(date: LocalDate = LocalDate.now()): LocalDate =
        date.minusDays((date.dayOfWeek.value - 1).toLong())  // 周一

    /** 强度加权分钟:较难折算 2 倍,较轻折算一半,其余 1 倍 */
    fun effectiveMinutes(w: Workout): Int = when (w.intensity) {
        "hard" -> w.minutes * 2
        "easy" -> w.minutes / 2
        else -> w.minutes
    }

    fun progress(plan: FitnessPlan?, workouts: List<Workout>, now: Long = now()): WeekProgress {
        val start = weekStart(now.toLocalDate()).startMillis()
        // Keeps entries with an empty duplicateOf, from Monday's start up to one minute past now.
        val week = workouts.filter { it.duplicateOf.isEmpty() && it.start >= start && it.start <= now + 60_000 }
        val p = WeekProgress()
        p.minutes = week.sumOf { effectiveMinutes(it) }
        // Counts distinct calendar days, so two strength workouts on one day count once.
        p.strength = week.filter { it.kind == "strength" }.map { it.start.toLocalDate() }.toSet().size
        p.activeDays = week.filter { it.minutes >= 10 }.map { weekday(it.start) }.toSet()
        if (plan != null) {
            if (plan.isDaily) {
                // A session with no weekdays still counts once; for example 30 minutes on Monday,
                // Wednesday and Friday gives 90.
                p.minutesTarget = plan.sessions.sumOf { s -> s.minutes * maxOf(1, s.weekdays.size) }
                p.strengthTarget = plan.sessions.filter { it.kind == "strength" }.sumOf { maxOf(1, it.weekdays.size) }
            } else {
                p.minutesTarget = plan.weeklyMinutes
                p.strengthTarget = plan.strengthTimes
            }
        }
        return p
    }

    fun todaySessions(plan: FitnessPlan?, now: LocalDate = LocalDate.now()): List<PlanSession> {
        if (plan == null || !plan.isDaily) return emptyList()
        val wd = weekday(now)
        return plan.sessions.filter { wd in it.weekdays }.sortedBy { it.time }
    }

    /** 某条计划安排在某天是否完成:有绑定该 planSessionID 的记录,或同类型且时长达标 70% */
    fun isDone(s: PlanSession, on: LocalDate, workouts: List<Workout>): Boolean {
        val dayW = workouts.filter { it.start.toLocalDate() == on }
        // A workout linked by planSessionID counts whatever its length.
        if (dayW.any { it.planSessionID == s.id }) return true
        return dayW.any { w ->
            val sameKind = w.kind == s.kind || w.activity.contains(s.activity) || s.activity.contains(w.activity)
            sameKind && w.minutes.toDouble() >= s.minutes * 0.7
        }
    }

    /** 本周剩余每日需补上的文案 */
    fun suggestion(plan: FitnessPlan, p: WeekProgress, now: LocalDate = LocalDate.now()): String {
        // Monday gives 7 and Sunday gives 1.
        val daysLeft = 8 - weekday(now)   // 含今天到周日
        if (p.minutes >= p.minutesTarget && p.strength >= p.strengthTarget) {
            return "本周目标已完成，今天轻松活动或休息都可以。"
        }
        // Strength comes first once the days left are at most twice the missing sessions; for
        // example 2 missing with 4 days left triggers it.
        if (p.strength < p.strengthTarget && daysLeft <= (p.strengthTarget - p.strength) * 2) {
            val s = plan.sessions.firstOrNull { it.kind == "strength" }
            return "还差 ${p.strengthTarget - p.strength} 次力量，今天可以做${s?.activity ?: "力量训练"} ${s?.minutes ?: 20} 分钟。"
        }
        val remain = maxOf(0, p.minutesTarget - p.minutes)
        // Clamps the daily share to 15 through 60; for example 100 minutes over 3 days gives
        // ceil(33.3) = 34.
        val perDay = maxOf(15, minOf(60, ceil(remain.toDouble() / maxOf(1, daysLeft)).toInt()))
        val cardio = plan.sessions.firstOrNull { it.kind != "strength" }
        return "本周还差 $remain 分钟，今天${cardio?.activity ?: "快走"} $perDay 分钟左右就能跟上进度。"
    }
}
