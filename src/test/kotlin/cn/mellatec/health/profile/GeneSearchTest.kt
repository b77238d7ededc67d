/*
 * A Robolectric UI test of the gene-result search. Before launch it saves a report with two
 * disease items and one pgx item carrying a locus straight into GeneReportStore. It then walks
 * from the profile tab into the search field and checks the result count for four queries. Finally
 * it opens the found pgx item and checks that its locus detail is shown.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportData.Detail
import cn.mellatec.health.ai.GeneReportData.Item
import cn.mellatec.health.ai.GeneReportData.Locus
import cn.mellatec.health.ai.GeneReportData.Section
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneSearchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun searchFindsAnItemByNameAndOpensIt() {
        // The data is saved before launchApp, so the app finds it already stored when it starts.
        GeneReportStore.saveStructured(
            GeneReportData(
                sections = listOf(
                    Section("disease", "疾病风险", "2 项", "heart.text.square", "terracotta", listOf(
                        Item(name = "阿尔茨海默病", sub = "风险较高", level = "high", badge = "高风险", group = "神经系统"),
                        Item(name = "2型糖尿病", sub = "风险接近一般人群", level = "normal", badge = "正常", group = "代谢"),
                    )),
                    Section("pgx", "用药安全", "1 项", "pills", "warmOrange", listOf(
                        Item(name = "CYP2C19 · 氯吡格雷", sub = "慢代谢", level = "high", badge = "高风险", group = "抗血小板",
                            detail = Detail(level = "high", loci = listOf(Locus("rs4244285", "A", "*2/*2", "功能缺失", true)))),
                    )),
                ),
            ),
        )
        launchApp()
        compose.settle()
        compose.tap("健康档案")
        compose.tap(" 基因报告")
        compose.tap("查看检测结果与报告来源")
        compose.tap("搜索全部检测结果")

        // Several nodes can accept text, and the search field opened last is taken to be the last
        // one.
        val field = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
        field.performTextInput("氯吡格雷")
        compose.settle()
        assertTrue(compose.onScreen("找到 1 条结果"))
        // a name in another case and a group match too; a word in no item finds nothing
        field.performTextReplacement("cyp2c19")
        compose.settle()
        assertTrue(compose.onScreen("找到 1 条结果"))
        // Two hits: the diabetes item through its group, and the pgx item, where the word appears
        // only in its sub text.
        field.performTextReplacement("代谢")
        compose.settle()
        assertTrue(compose.onScreen("找到 2 条结果"))
        // A word that occurs in no item yields a count of zero rather than hiding the count line.
        field.performTextReplacement("咖啡因")
        compose.settle()
        assertTrue(compose.onScreen("找到 0 条结果"))

        // The single-hit query is restored so the item row can be tapped, and its detail shows the
        // locus heading and rsID.
        field.performTextReplacement("氯吡格雷")
        compose.settle()
        compose.tap("CYP2C19 · 氯吡格雷")
        assertTrue(compose.onScreen("相关位点"))
        assertTrue(compose.onScreen("rs4244285"))
    }
}
