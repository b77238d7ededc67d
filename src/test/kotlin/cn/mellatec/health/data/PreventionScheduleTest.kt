/*
 * Checks PreventionSchedule.status for screening items against a fixed today. The latest date
 * comes from the item itself or from a checkup metric matched by keyword, and together with the
 * interval it sets the status kind and the next date.
 */
package cn.mellatec.health.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class PreventionScheduleTest {
    private val today = LocalDate.of(2026, 6, 1)
    private fun metric(name: String, date: String) = MetricItem(name = name, reportDate = date)

    @Test
    fun statusFollowsTheLatestDateAndInterval() {
        val gastro = ScreeningItem(name = "胃镜", intervalMonths = 12, lastDate = "2025-01-10")
        // Last done well over 12 months before today, so it is overdue.
        assertEquals(ScreeningStatus.Kind.overdue, PreventionSchedule.status(gastro, emptyList(), today).kind)

        val never = ScreeningItem(name = "肠镜", intervalMonths = 60)
        // No date and no matching metric gives never.
        assertEquals(ScreeningStatus.Kind.never, PreventionSchedule.status(never, emptyList(), today).kind)

        // a checkup report that names the item counts as its latest date
        val lipid = ScreeningItem(name = "血脂", intervalMonths = 12, keywords = listOf("胆固醇"))
        // The metric name contains the keyword 胆固醇, so its report date counts as the item's latest
        // date.
        val s = PreventionSchedule.status(lipid, listOf(metric("总胆固醇", "2025-07-01")), today)
        assertEquals(ScreeningStatus.Kind.dueSoon, s.kind)
        assertEquals("体检报告", s.lastSource)
        // next is the report date plus 12 months, one month after today, which counts as due soon.
        assertEquals(LocalDate.of(2026, 7, 1), s.next)

        val booked = gastro.copy(booked = true)
        // Booked wins over overdue for the same item.
        assertEquals(ScreeningStatus.Kind.booked, PreventionSchedule.status(booked, emptyList(), today).kind)
    }
}
