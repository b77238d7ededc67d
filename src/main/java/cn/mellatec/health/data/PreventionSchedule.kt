/*
 * Works out when each screening item is next due and formats the related time texts. The latest
 * date is the later of two sources: a report metric matched by keyword, or the item's manual
 * lastDate. Adding intervalMonths to that date gives the due date. status then sorts the item into
 * booked, never, overdue, dueSoon or ok.
 */
package cn.mellatec.health.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** ============================================================
 *  复查时钟引擎：每项最近一次提到日 + 间隔月数 ⇒ 该复查日。纯逻辑可单测。
 * ============================================================ */
object PreventionSchedule {

    fun parseDay(s: String): LocalDate? = try { LocalDate.parse(s) } catch (e: Exception) { null }

    /** 体检报告里出现该项的最近一次日期（按关键词包含匹配 项目名/备注）。
     *  匹配不到返回 null。 */
    fun detectedDate(s: ScreeningItem, metrics: List<MetricItem>): String? {
        // With no keywords the item name is the only match key, and blank keys are skipped.
        val keys = if (s.keywords.isEmpty()) listOf(s.name) else s.keywords
        // The max is taken on strings, so it is the latest date only when reportDate is in
        // yyyy-MM-dd form.
        return metrics
            .filter { m -> keys.any { k -> k.isNotEmpty() && (m.name.contains(k) || (m.note ?: "").contains(k)) } }
            .map { it.reportDate }.filter { it.isNotEmpty() }.maxOrNull()
    }

    fun status(s: ScreeningItem, metrics: List<MetricItem>, now: LocalDate = LocalDate.now()): ScreeningStatus {
        val detected = detectedDate(s, metrics)
        val latest = listOf(detected ?: "", s.lastDate).maxOrNull().orEmpty() // 体检单提到 vs 手动，取较晚
        // A tie with lastDate counts as manual, because that branch is checked first.
        val src = when (latest) {
            "" -> ""; s.lastDate -> "手动标记"; else -> "体检报告"
        }
        // An empty or unparseable date gives no due date, but a booked item still reports booked.
        val last = parseDay(latest)
            ?: return ScreeningStatus(
                if (s.booked) ScreeningStatus.Kind.booked else ScreeningStatus.Kind.never,
                "", "", null,
            )
        val next = last.plusMonths(s.intervalMonths.toLong())
        return when {
            // Booked comes before overdue, so a booked item is never reported as late.
            s.booked -> ScreeningStatus(ScreeningStatus.Kind.booked, latest, src, next)
            next < now -> ScreeningStatus(ScreeningStatus.Kind.overdue, latest, src, next)
            // Example: lastDate 2024-01-15 with a 12-month interval is due 2025-01-15, so on
            // 2024-12-01 it is dueSoon.
            next < now.plusDays(60) -> ScreeningStatus(ScreeningStatus.Kind.dueSoon, latest, src, next)
            else -> ScreeningStatus(ScreeningStatus.Kind.ok, latest, src, next)
        }
    }

    fun monthsText(a: LocalDate, b: LocalDate): String {
        val days = ChronoUnit.DAYS.between(a, b).toInt().coerceAtLeast(0)
        if (days < 31) return if (days <= 1) "1 天" else "$days 天"
        // Months are counted in 30-day blocks, so 400 days gives 13 months, shown as "1 年 1 个月".
        val m = days / 30
        return if (m >= 12) "${m / 12} 年" + (if (m % 12 > 0) " ${m % 12} 个月" else "") else "$m 个月"
    }

    fun ym(d: LocalDate?): String = if (d == null) "" else "${d.year} 年 ${d.monthValue} 月"

    /**
     * 24 gives "每 2 年" and 18 gives "每 18 个月".
     */
    fun intervalText(m: Int): String = if (m % 12 == 0) "每 ${m / 12} 年" else "每 $m 个月"
}
