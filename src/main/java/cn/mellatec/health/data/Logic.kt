/*
 * Converts epoch milliseconds to and from local dates in the device's time zone, and derives
 * display text and schedule state for medications and health logs from their stored fields. The
 * medication helpers build on each other: fmtNum feeds doseText, which feeds scheduleSummary, and
 * endDate drives isActive. zone is read again on each call, so every conversion follows the
 * current system zone.
 */
package cn.mellatec.health.data

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.TG
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

val zone: ZoneId get() = ZoneId.systemDefault()

fun Long.toLocalDate(): LocalDate = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
fun Long.toLocalDateTime(): LocalDateTime = Instant.ofEpochMilli(this).atZone(zone).toLocalDateTime()
fun LocalDate.startMillis(): Long = atStartOfDay(zone).toInstant().toEpochMilli()
fun LocalDateTime.millis(): Long = atZone(zone).toInstant().toEpochMilli()

/**
 * Compares calendar dates, so two instants a minute apart on either side of local midnight give
 * false.
 */
fun sameDay(a: Long, b: Long): Boolean = a.toLocalDate() == b.toLocalDate()

/** 0.5 这类半份数显示原值，1 显示整数。 */
fun fmtNum(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else {
        // %g keeps six significant digits; their trailing zeros and a bare point are dropped, so
        // 0.5 shows as 0.5 and 2.0000001 as 2. It switches to scientific notation for very
        // small or very large values; those fall back to toString instead.
        val g = "%g".format(v).trimEnd('0').trimEnd('.'); if (g.contains('e')) v.toString() else g
    }

// ==== 用药调度 ====

val Medication.mealTiming: MealTiming get() = MealTiming.of(meal)

/**
 * fmtNum drops a whole number's fraction, so an amount of 1.0 with unit 片 shows as "1 片".
 */
val Medication.doseText: String
    get() = "${fmtNum(doseAmount)} $doseUnit"

/** "德国 · 250mg · 10粒/盒"（品牌=品名时不重复）。 */
val Medication.subtitle: String
    get() = listOfNotNull(
        brand.ifEmpty { null }?.takeIf { it != name },
        strength.ifEmpty { null },
        form.ifEmpty { null }
    ).joinToString(" · ")

val Medication.hasSchedule: Boolean get() = asNeeded || timesRaw.isNotEmpty()

/** 调度摘要，如「每天 3 次 · 08:00、14:00、20:00 · 饭后 · 每次 1 片」。 */
val Medication.scheduleSummary: String
    get() = when {
        asNeeded -> "按需服用 · 每次 $doseText"
        timesRaw.isEmpty() -> "未设置用药规则"
        else -> {
            buildList {
                add("每天 ${timesRaw.size} 次")
                add(timesRaw.joinToString("、"))
                // none adds no label, so the summary has three parts instead of four.
                if (mealTiming != MealTiming.none) add(mealTiming.label)
                add("每次 $doseText")
            }.joinToString(" · ")
        }
    }

/** 疗程结束日（不含）。无疗程返回 null。 */
val Medication.endDate: LocalDate?
    get() = if (durationDays > 0) startDate.toLocalDate().plusDays(durationDays.toLong()) else null

/** 指定日期是否需要服用（系统时区本地日期）。 */
fun Medication.isActive(on: LocalDate = LocalDate.now()): Boolean = when {
    // As-needed and archived medications are never due on any fixed day.
    archived || asNeeded -> false
    on < startDate.toLocalDate() -> false
    else -> endDate?.let { on < it } ?: true
}

/** 「第 3 天 / 共 28 天」或「长期服用」。 */
val Medication.courseText: String
    get() {
        if (durationDays <= 0) return "长期服用"
        // Counts inclusively from the start day as day 1, so with durationDays 28 the 28th day
        // shows "第 28 天 / 共 28 天" and the next day is day 29, which gives 疗程已结束.
        val day = ChronoUnit.DAYS.between(startDate.toLocalDate(), LocalDate.now()).toInt() + 1
        return when {
            day > durationDays -> "疗程已结束"
            day < 1 -> "$durationDays 天疗程，尚未开始"
            else -> "第 $day 天 / 共 $durationDays 天"
        }
    }

/** 是否营养补充/保健品。 */
val Medication.isSupplement: Boolean
    get() = category.contains("补充") || category.contains("保健")

// ==== "HH:mm" 解析 ====

fun hm(raw: String): Pair<Int, Int>? {
    // Parts that are not integers are dropped before the size check, so "08:x:30" still yields 8
    // to 30.
    val p = raw.split(":").mapNotNull { it.toIntOrNull() }
    return if (p.size == 2) p[0] to p[1] else null
}

// ==== 健康记录视图 ====

val HealthLog.logKind: LogKind get() = LogKind.of(kind)

/**
 * Any other flag, including an empty one, uses the neutral ink colour.
 */
val HealthLog.flagColor: Color
    get() = when (flag) {
        "low", "high" -> TG.amber
        "alert" -> TG.terracotta
        else -> TG.inkMed
    }
