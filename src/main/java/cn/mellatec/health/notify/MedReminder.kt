/*
 * Schedules medication notifications through LocalNotify, using the meds and dose logs in Store.
 * Both refresh and the taken action end in reschedule. It first cancels its own earlier main and
 * follow-up entries, then filters the active meds. It posts one daily repeating reminder per time
 * string, then dated follow-ups for today and tomorrow. handle reacts to the two notification
 * actions, and body builds the text that both kinds of reminder share.
 */
package cn.mellatec.health.notify

import androidx.core.app.NotificationManagerCompat
import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.MealTiming
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.PreventionSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.doseText
import cn.mellatec.health.data.endDate
import cn.mellatec.health.data.hm
import cn.mellatec.health.data.mealTiming
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 按「时段」调度的本地提醒。
 *
 * ### 主提醒（到点一声）
 * 把所有要提醒的时段按 "HH:mm" 归并，同一时间只排一条，正文里列出这一档的全部药。
 * ID 含时间不含日期。
 *
 * ### 漏服补提醒
 * 每个时段额外再排一条，触发时刻 = 原点 + [followUpMinutes]；这档打过卡后重排就不会再挂它。
 * ID 带本地日期，每天一条各自独立。
 *
 * 未开提醒、prn（必要时服）、已归档和已结束的药不进调度。重排只清理本模块的主提醒与补提醒
 * （前缀 tg.med.r./tg.med.f.）。
 */
object MedReminder {

    /** 漏服补提醒晚发的分钟数。 */
    const val followUpMinutes: Long = 30

    /**
     * These are the action strings that handle matches; any other value only dismisses the
     * notification.
     */
    const val snoozeAction = "tg.med.snooze"
    const val takenAction = "tg.med.taken"

    /** 按当前数据重排全部「到点一声」与补提醒。 */
    fun refresh() = reschedule()

    /**
     * 处理通知栏「已服」「再提醒一次」两个动作。
     *
     *  - **已服**：把这一天这个时间所有还没打卡的药都记为已服，然后立刻重排，让这档的补提醒随之消失。
     *  - **再提醒一次**：10 分钟后为这一档单发一条，不重排全表。
     */
    fun handle(action: String, time: String, day: String, title: String, body: String, nid: String) {
        // Dismisses the tapped notification, keyed by the hash of nid, before either action runs.
        NotificationManagerCompat.from(TGApplication.instance).cancel(nid.hashCode())

        when (action) {
            snoozeAction -> {
                LocalNotify.schedule(
                    "tg.med.s.$time", LocalDateTime.now().plusMinutes(10),
                    "再提醒一次 · $time 的药", body,
                    mapOf("time" to time, "day" to day),
                )
            }
            takenAction -> {
                val store = Store.shared
                // day 为空时按今天兜底。
                val dayKey = day.ifEmpty { MedSchedule.dayKey() }
                // A day key that cannot be parsed falls back to today's date, but dayKey itself is
                // still what goes into the logs.
                val date = PreventionSchedule.parseDay(dayKey) ?: LocalDate.now()
                for (slot in MedSchedule.slots(store.meds, date)) {
                    if (slot.time != time) continue
                    // Slots already logged for this day are skipped, so a repeated tap on the
                    // taken action adds no duplicate log.
                    if (MedSchedule.log(slot, store.doseLogs, dayKey) != null) continue
                    store.doseLogs.add(MedDoseLog(slot.med.uid, dayKey, time))
                }
                store.save()
                store.writeNow()   // 立即落盘
                LocalNotify.cancel("tg.med.s.$time")
                reschedule()       // 划完这档就别再响了，重排让它的补提醒也消失
            }
        }
    }

    fun reschedule(meds: List<Medication> = Store.shared.meds,
                   logs: List<MedDoseLog> = Store.shared.doseLogs) {
        // 清掉本模块上一轮排下的主提醒（tg.med.r.）和补提醒（tg.med.f.）；稍后提醒（tg.med.s.）不在这里清。
        LocalNotify.cancel { it.startsWith("tg.med.r.") || it.startsWith("tg.med.f.") }

        val today = LocalDate.now()
        val active = meds.filter {
            // A med whose endDate is today is already excluded, because end must be strictly after
            // today; a null endDate means no limit.
            it.remind && !it.archived && !it.asNeeded &&
                (it.endDate?.let { end -> end > today } ?: true)
        }
        // Returns before requestAuth is called when no active med has any time, so nothing is
        // asked for when there is nothing to schedule.
        if (active.flatMap { m -> m.timesRaw.map { it to m } }.groupBy({ it.first }, { it.second }).isEmpty()) return
        if (!LocalNotify.requestAuth()) return

        // —— 主提醒：到点那一声 ——
        // 所有开了提醒的药按「时段」归成一桶，同一时间只排一条，正文里写出是哪几样。
        val byTime = active.flatMap { m -> m.timesRaw.map { it to m } }
            .groupBy({ it.first }, { it.second })
        for ((t, group) in byTime) {
            // Times that hm cannot parse are skipped and get no reminder.
            val (h, m) = hm(t) ?: continue
            LocalNotify.schedule(
                id = "tg.med.r.$t",
                at = LocalNotify.nextAt(h, m),
                title = "到吃药时间了 · $t",
                body = body(group),
                extras = mapOf("time" to t),
                repeatDaily = true,
            )
        }

        // —— 补提醒：只覆盖「今天＋明天」，且只为没划的时段挂 ——
        val now = LocalDateTime.now()
        // Offsets 0 and 1 cover today and tomorrow, so a follow-up always exists for the next
        // day's first slot after a reschedule late in the evening.
        for (offset in 0..1L) {
            val date = today.plusDays(offset)
            val day = MedSchedule.dayKey(date)
            val slotsByTime = MedSchedule.slots(active, date).groupBy { it.time }
            for ((t, slots) in slotsByTime) {
                val (h, m) = hm(t) ?: continue
                // For example, a slot at 08:00 gets its follow-up at 08:30.
                val at = date.atTime(h, m).plusMinutes(followUpMinutes)
                if (!at.isAfter(now)) continue            // 这档已经过去了，不再挂
                // 只为这档里还没打卡的药挂补提醒
                val unlogged = slots.filter { MedSchedule.log(it, logs, day) == null }
                // If every med in this slot is logged, no follow-up is posted, and since the old
                // ones were cancelled at the start, none remains.
                if (unlogged.isEmpty()) continue
                LocalNotify.schedule(
                    id = "tg.med.f.$day.$t",
                    at = at,
                    title = "$t 的药还没打卡",
                    body = body(unlogged.map { it.med }, suffix = "已经吃了就点「已服」"),
                    extras = mapOf("time" to t, "day" to day),
                )
            }
        }
    }

    fun body(meds: List<Medication>, suffix: String = ""): String {
        // Each med becomes its name and dose text, with its meal-timing label in full-width
        // parentheses unless the timing is none. Entries are joined by 、, and a non-empty suffix
        // goes on its own line.
        val text = meds.joinToString("、") {
            "${it.name} ${it.doseText}" +
                (if (it.mealTiming != MealTiming.none) "（${it.mealTiming.label}）" else "")
        }
        return if (suffix.isNotEmpty()) "$text\n$suffix" else text
    }
}
