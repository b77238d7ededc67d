/*
 * Seeds two reports straight into Store before launch. It then checks the archive digest of the
 * newer report, deletes that report through its row's trash button and confirmation sheet, and
 * opens the remaining report's detail.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading stored reports from the start: the digest, deleting a report, one report's detail. */
@RunWith(RobolectricTestRunner::class)
class CheckupReadTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every row gets the unit mmol/L and the same trailing value; report and date are what the
     * screens group rows by.
     */
    private fun metric(report: String, date: String, name: String, value: String, status: String, sys: String, order: Int) =
        MetricItem(name, value, "mmol/L", "", status, null, sys, order, report, date, 1L)

    @Test
    fun digestDeleteAndDetail() {
        // Numbers behind the digest: the new report has one high metric, so one needs attention.
        // Its conclusion holds two numbered points, hence 2 条. Its row counts 2 metrics and leaves
        // out the conclusion. Glucose and cholesterol match across the differently spelt names,
        // giving 2 trends.
        Store.shared.metrics.addAll(listOf(
            metric("old", "2023-06-01", "空腹血糖", "5.6", "normal", "血糖", 0),
            metric("old", "2023-06-01", "总胆固醇", "5.9", "high", "血脂", 1),
            metric("new", "2024-05-12", "空腹血糖(GLU)", "7.2", "high", "血糖", 0),
            metric("new", "2024-05-12", "总胆固醇(TC)", "4.8", "normal", "血脂", 1),
            metric("new", "2024-05-12", "总检结论", "1、血糖偏高：建议复查空腹血糖。2、血脂正常", "normal", "总检结论", 2),
        ))
        // Stored before launch so the app reads these rows when it starts.
        Store.shared.save()
        launchApp().use {
            compose.openCheckupArchive()
            // the digest of the latest report, with the trends across both
            listOf("最新报告 · 2024-05-12", "共 2 份报告", "血糖 1", "需关注 · 1 项", "总检结论", "医生对本次体检的综合意见 · 2 条",
                "血糖偏高", "趋势 · 2 项", "全部指标 · 按类别", "化验检验", "已上传报告 · 2 份", "2 项指标 · 1 项需关注 · 最新",
            ).forEach { assertTrue(it, compose.present(it)) }

            // delete the latest report: the trash beside its row, then the sheet's 删除
            compose.onNode(hasClickAction() and hasParent(hasAnyChild(hasText("2024-05-12"))), useUnmergedTree = true)
                .performScrollTo().performClick()
            compose.settle()
            // The sheet counts 3 metrics for the new report, the conclusion included, unlike the
            // row's count of 2.
            assertTrue(compose.present("将删除「2024-05-12」这份报告的 3 项指标，趋势与评估会相应更新。"))
            compose.onAllNodesWithText("删除")[0].performClick(); compose.settle()
            assertEquals(setOf("old"), Store.shared.metrics.map { it.reportID }.toSet())
            // With the new report gone, the digest falls back to the old one.
            assertTrue(compose.present("最新报告 · 2023-06-01"))

            // one report's detail (its row sits under the floating tab bar, so its click is sent)
            compose.onAllNodesWithText("2023-06-01")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            compose.settle()
            // In the old report only cholesterol is high, shown as 偏高.
            listOf("2023-06-01 体检报告", "需关注 · 1 项", "总胆固醇", "偏高").forEach { assertTrue(it, compose.present(it)) }
        }
    }
}
