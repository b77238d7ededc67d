/*
 * Rebuilds exercise notifications from a fitness plan. Every notification with a tg.fit. id is
 * cancelled first. Then, for an active daily plan, each reminder session gets one notification per
 * listed weekday at its next occurrence, flagged weekly so it repeats.
 */
package cn.mellatec.health.fitness

import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.data.hm
import cn.mellatec.health.notify.LocalNotify
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

object FitReminder {

    /** 按当前计划重排运动提醒：先清掉所有 tg.fit.，再对每个 remind 的 PlanSession × 每个星期
     *  登记一条每周重复提醒。 */
    fun reschedule(plan: FitnessPlan?) {
        // Cancelling before any check means a null, inactive or non-daily plan, or a denied
        // permission, leaves no stale reminders.
        LocalNotify.cancel { it.startsWith("tg.fit.") }
        if (plan == null || plan.active.not() || plan.isDaily.not()) return
        val sessions = plan.sessions.filter { it.remind && it.time.isNotEmpty() && it.weekdays.isNotEmpty() }
        if (sessions.isEmpty() || LocalNotify.requestAuth().not()) return

        val now = LocalDateTime.now()
        sessions.forEach { s ->
            val (h, m) = hm(s.time) ?: return@forEach
            // Weekdays go to DayOfWeek.of, so 1 is Monday. Example: on Wednesday at 10:00 with wd
            // 3, a 08:00 time has passed, so it lands next Wednesday 08:00.
            s.weekdays.forEach { wd ->
                val next = now.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.of(wd)))
                    .atTime(h, m).let { at -> if (at.isAfter(now)) at else at.plusWeeks(1) }
                val intensity = FitIntensity.of(s.intensity)
                // The id joins session id and weekday, so each pair is unique and is matched by
                // the prefix cancel above.
                LocalNotify.schedule(
                    id = "tg.fit.${s.id}.$wd",
                    at = next,
                    title = "该运动了 · ${s.activity} ${s.minutes} 分钟",
                    body = "强度${intensity.label}：${intensity.talkTest}",
                    // repeat 续排，weekly 让 MedAlarmReceiver 续到 7 天后
                    extras = mapOf("weekly" to "1"),
                    repeatDaily = true,
                )
            }
        }
    }
}
