/*
 * Builds trend series for one metric target from checkup items and HealthLog entries, and judges a
 * latest value against the target's limits. series gathers checkup items matched by name or alias
 * and log values chosen by logKind, then orders them by date; onTarget compares one value with the
 * optional high and low bounds.
 */
package cn.mellatec.health.data

/**
 * 指标历史 + 达标判断：把结构化体检指标与 HealthLog 录入值按项聚合成趋势序列，
 * 并判达标（无数据 -> null 灰）。
 */
object PreventionMetrics {

    /** 按指标靶向项，从体检结构化数据 + HealthLog 录入聚合出历史序列：升序、最近8条。 */
    fun series(t: MetricTarget, metrics: List<MetricItem>, logs: List<HealthLog>): List<MetricPoint> {
        // Empty names are dropped because every string contains an empty string, so one would
        // match every checkup item.
        val names = (listOf(t.name) + t.aliases).filter { it.isNotEmpty() }
        val pts = mutableListOf<MetricPoint>()
        // 体检结构化指标：名称命中别名
        metrics.filter { mi -> names.any { mi.name.contains(it) || it.contains(mi.name) } }.forEach { mi ->
            val v = mi.value.trim().toDoubleOrNull() ?: return@forEach
            // Items with a non-numeric value or an unparsable report date are skipped; checkup
            // points sit at the start of their report day.
            val d = PreventionSchedule.parseDay(mi.reportDate) ?: return@forEach
            pts += MetricPoint(d.startMillis(), v, "${mi.value}${mi.unit}")
        }
        // HealthLog 录入值（按记录时间）
        when (t.logKind) {
            "bp" -> logs.filter { it.kind == "bp" && it.v1 > 0 }
                .forEach { pts += MetricPoint(it.createdAt, it.v1, "${it.v1.toInt()}/${it.v2.toInt()}") }
            "glucose" -> logs.filter { it.kind == "glucose" && it.v1 > 0 }
                .forEach { pts += MetricPoint(it.createdAt, it.v1, HealthLogRules.fmt(it.v1)) }
            "weight" -> if (!t.name.uppercase().contains("BMI"))   // BMI 项不采用体重录入
                // A weight target whose name contains BMI, in any letter case, gets no log points.
                logs.filter { it.kind == "weight" && it.v1 > 0 }
                    .forEach { pts += MetricPoint(it.createdAt, it.v1, "${HealthLogRules.fmt(it.v1)}kg") }
        }
        // Sorting before takeLast keeps the eight most recent points, still ascending; with 11
        // points the three oldest go.
        return pts.sortedBy { it.date }.takeLast(8)
    }

    /** 达标判定：无数据 -> null（灰）；不高于上限且不低于下限 -> true；否则 false。 */
    fun onTarget(t: MetricTarget, latest: Double?): Boolean? {
        latest ?: return null
        val high = t.high
        // Bounds are inclusive: with high 140, 140 is on target and 141 is not; a null bound is
        // never checked.
        if (high != null && latest > high) return false
        val low = t.low
        if (low != null && latest < low) return false
        return true
    }
}
