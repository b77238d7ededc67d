/*
 * Builds each day's medication dose slots and records check-ins against them, keyed by
 * "yyyy-MM-dd" day strings. slots expands every medication active on a date into one slot per
 * time, log finds the record matching a slot's medication, day and time, and toggle adds or
 * removes that record in the store's doseLogs, saves, then refreshes reminders.
 */
package cn.mellatec.health.data

import cn.mellatec.health.notify.MedReminder
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 服药日常打卡 / 排程引擎。 */
object MedSchedule {
    private val dayFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /** 给定日期的本地日期串（yyyy-MM-dd）。 */
    fun dayKey(date: LocalDate = LocalDate.now()): String = date.format(dayFmt)

    /** 给定时间戳（毫秒）所属的本地日期串。 */
    fun dayKey(epochMs: Long): String = dayKey(epochMs.toLocalDate())

    /** 某天的服药时间点：在疗程内的全部药 × 各自时段，按时间升序。 */
    fun slots(meds: List<Medication>, on: LocalDate = LocalDate.now()): List<DoseSlot> =
        meds.filter { it.isActive(on) }
            .flatMap { m -> m.timesRaw.map { t -> DoseSlot(m, t) } }
            .sortedWith(compareBy({ it.time }, { it.med.order }))

    /** 取该时间点对应的服药流水（无则 null）。 */
    fun log(slot: DoseSlot, logs: List<MedDoseLog>, day: String = dayKey()): MedDoseLog? =
        logs.firstOrNull { it.medUID == slot.med.uid && it.day == day && it.time == slot.time }

    /** 切换打卡：已吃则取消，未吃则记一笔；落盘并刷新提醒。 */
    fun toggle(slot: DoseSlot, db: Store = Store.shared) {
        // Both this lookup and the new record use today's day key, so toggle only ever changes
        // today's check-in.
        val exist = log(slot, db.doseLogs)
        if (exist != null) {
            db.doseLogs.remove(exist)
        } else {
            db.doseLogs.add(MedDoseLog(medUID = slot.med.uid, day = dayKey(), time = slot.time))
        }
        db.save()
        MedReminder.refresh()
    }

    /** 给定每天次数的推荐服药时间点。 */
    fun defaultTimes(count: Int): List<String> = when (count) {
        1 -> listOf("08:00")
        2 -> listOf("08:00", "20:00")
        3 -> listOf("08:00", "12:30", "18:30")
        4 -> listOf("08:00", "12:00", "17:00", "21:30")
        else -> listOf() // 其他次数 → 空列表
    }
}
