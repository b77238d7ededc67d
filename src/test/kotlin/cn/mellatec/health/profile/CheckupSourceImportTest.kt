/*
 * Drives the organisation import sheet end to end against Stub. It fills in name and phone and
 * requests a code. It first submits the code with every digit changed and expects the error with
 * nothing stored. It then submits the real code and picks a report, going through the organisation
 * list if that is shown. After confirming, it checks that the stored metrics match the count, date
 * and single report ID named in the result message.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.Stub
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Import from an organisation by phone OTP, from the start (CheckupSourceImportView against the
 *  stand-in's checkup-source paths): a wrong code first, then the right one. */
@RunWith(RobolectricTestRunner::class)
class CheckupSourceImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The sheet's fields (name, phone, code), not the inputs of the tabs behind it.
    private val field = hasSetTextAction() and hasAnyAncestor(isRoot() and hasAnyDescendant(hasText("从索真获取体检报告")))

    @Test
    fun wrongCodeShowsTheError_thenTheOrganisationsReportIsStored() {
        val phone = "13800138000"
        launchApp().use {
            compose.openCheckupArchive()
            compose.onAllNodesWithText("从示例机构")[0].performClick(); compose.settle()
            // Fields are taken by position: 0 is the name, 1 the phone, 2 the code.
            compose.onAllNodes(field)[0].performTextInput("王明")
            compose.onAllNodes(field)[1].performTextInput(phone); compose.settle()
            compose.onAllNodesWithText("获取验证码")[0].performClick()
            // The message masks the phone, keeping its first three and last four digits.
            compose.waitUntil(20_000) { compose.present("验证码已发送至 138****8000，5 分钟内有效") }
            val code = Stub.otp(phone)
            // Each digit is raised by one modulo 10, so 1239 becomes 2340 and every digit differs
            // from the real code.
            compose.onAllNodes(field)[2].performTextInput(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
            compose.onAllNodesWithText("我同意本次查询", substring = true)[0].performClick(); compose.settle()
            compose.onAllNodesWithText("验证并查询")[0].performClick()
            compose.waitUntil(20_000) { compose.present("验证码不正确") }
            assertTrue(Store.shared.metrics.isEmpty())

            // Cleared first, or the right code would be appended to the wrong one.
            compose.onAllNodes(field)[2].performTextClearance()
            compose.onAllNodes(field)[2].performTextInput(code)
            compose.onAllNodesWithText("验证并查询")[0].performClick()
            // Either screen can follow verification; the branch below handles the organisation
            // list by opening its first entry.
            compose.waitUntil(20_000) { compose.present("导入报告") || compose.present("有 王明 报告的机构") }
            if (!compose.present("导入报告")) {
                compose.onAllNodesWithText("份报告", substring = true)[0].performClick()
                compose.waitUntil(20_000) { compose.present("导入报告") }
            }
            compose.settle()
            // The first two texts of the merged node holding the import button are the report
            // title and its date · organisation line.
            val (title, dateAndOrg) = compose.textsOf("导入报告")
            compose.onAllNodesWithText("导入报告")[0].performClick(); compose.settle()
            compose.onAllNodesWithText("确认导入")[0].performClick()
            compose.waitUntil(60_000) { compose.present("识别提示") }

            val date = dateAndOrg.substringBefore(" · ")
            // The expected message is built from the shown title and date, and group 1 captures
            // the count.
            val count = Regex("已导入「$title」$date，共 (\\d+) 项。计划已按新报告重新生成。")
                .find(compose.textsOf("已导入", substring = true)[0])!!.groupValues[1].toInt()
            // Metrics were empty before this import, so the message's count must equal all stored
            // rows.
            assertEquals(count, Store.shared.metrics.size)
            assertEquals(setOf(date), Store.shared.metrics.map { it.reportDate }.toSet())
            assertEquals(1, Store.shared.metrics.map { it.reportID }.toSet().size)
            compose.onAllNodesWithText("好的")[0].performClick(); compose.settle()
            assertTrue(compose.present("最新报告 · $date"))
        }
    }
}
