/*
 * Turns a screening's computed state into display text, a theme color and an action flag, each
 * recomputed on every read from kind and next.
 */
package cn.mellatec.health.data

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.TG
import java.time.LocalDate

/** 一项筛查的当前状态。 */
class ScreeningStatus(
    val kind: Kind,
    val last: String,
    val lastSource: String,
    val next: LocalDate?,
) {
    enum class Kind { overdue, never, dueSoon, booked, ok }

    val text: String
        get() = when (kind) {
            // Arguments run earlier date first, so overdue passes next then today; a null next
            // falls back to today.
            Kind.overdue -> "已逾期 ${PreventionSchedule.monthsText(next ?: LocalDate.now(), LocalDate.now())}"
            Kind.never -> "没有记录，建议安排"
            Kind.dueSoon -> "${PreventionSchedule.monthsText(LocalDate.now(), next ?: LocalDate.now())}后到期"
            Kind.booked -> "已预约"
            Kind.ok -> "下次 ${PreventionSchedule.ym(next)}"
        }

    val color: Color
        get() = when (kind) {
            Kind.overdue -> TG.terracotta
            Kind.never, Kind.dueSoon -> TG.amber
            Kind.booked -> TG.mistBlue
            Kind.ok -> TG.sage
        }

    /**
     * Booked and ok are the only kinds that need no action.
     */
    val needsAction: Boolean get() = kind == Kind.overdue || kind == Kind.never || kind == Kind.dueSoon
}
