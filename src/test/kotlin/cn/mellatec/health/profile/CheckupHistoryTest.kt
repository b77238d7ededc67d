package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.data.MetricItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** CheckupHistory: metrics aligned by name across reports into trends, and the numbers they take. */
class CheckupHistoryTest {
    private fun m(report: String, date: String, name: String, value: String, status: String = "normal", sys: String = "") =
        MetricItem(name, value, "", "", status, null, sys, 0, report, date, 1L)

    @Test
    fun trendsOnTwoReports() {
        val all = listOf(
            m("new", "2024-05-12", "空腹血糖(GLU)", "7.5", "high"),
            m("new", "2024-05-12", "血尿酸测定(UA)", "450"),
            m("new", "2024-05-12", "总胆固醇（TC）", "5.0"),
            m("new", "2024-05-12", "血压", "125/80"),
            m("new", "2024-05-12", "甘油三酯", "1.2"),
            m("new", "2024-05-12", "总检结论", "12", sys = "总检结论"),
            m("old", "2023-06-01", "空腹血糖", "5.0"),
            m("old", "2023-06-01", "尿酸(UA)", "400"),
            m("old", "2023-06-01", "总胆固醇", "6.0", "high"),
            m("old", "2023-06-01", "血压", "118/76"),
            m("old", "2023-06-01", "总检结论", "10", sys = "总检结论"),
        )
        val trends = CheckupHistory.trends(all)
        // abnormal in the newest report first, then the larger relative change (TC 1/6 before UA 50/400);
        // names as the newest report spells them, matched by key or by the bracketed abbreviation;
        // blood pressure (a slash), a metric of one report only and the conclusion have no trend
        assertEquals(listOf("空腹血糖(GLU)", "总胆固醇（TC）", "血尿酸测定(UA)"), trends.map { it.first })
        val glucose = trends[0].second
        assertEquals(listOf("2023-06-01", "2024-05-12"), glucose.map { it.date })
        assertEquals(listOf(5.0, 7.5), glucose.map { it.value })
        assertEquals(listOf("normal", "high"), glucose.map { it.status })
        assertTrue(CheckupHistory.trends(all.filter { it.reportID == "new" }).isEmpty())
    }

    @Test
    fun numbersTakenFromValues() {
        assertEquals(5.6, CheckupHistory.number(">5.6")!!, 0.0)
        assertEquals(7.2, CheckupHistory.number("7.2↑")!!, 0.0)
        assertEquals(1200.0, CheckupHistory.number("1,200")!!, 0.0)
        assertNull(CheckupHistory.number("118/76"))
        assertNull(CheckupHistory.number("阴性"))
        assertNull(CheckupHistory.number("35.2亿个每升（参考值见报告）"))
    }
}
