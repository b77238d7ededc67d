package cn.mellatec.health.profile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.Stub
import cn.mellatec.health.settle

/** Archive and gene test helpers: the three tab stacks stay composed, hidden ones off screen. */

/** Whether [text] is on the screen (in the shown tab or an open sheet or dialog). */
internal fun ComposeTestRule.onScreen(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().any { it.boundsInWindow.width > 0f }

/** Taps the last node showing [text] on the screen: the topmost sheet or dialog comes last. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val i = onAllNodesWithText(text, substring).fetchSemanticsNodes().indexOfLast { it.boundsInWindow.width > 0f }
    check(i >= 0) { "「$text」 is not on the screen" }
    onAllNodesWithText(text, substring)[i].performClick()
    settle()
}

internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 20_000) { onScreen(text, substring) }

/**
 * Goes through the open import sheet as a user does: phone, the code the stand-in "sent",
 * consent, the examinee, the report, and the confirmation.
 */
internal fun ComposeTestRule.importGeneReport(phone: String, subject: String, report: String) {
    val fields = hasSetTextAction() and hasAnyAncestor(isDialog())
    onAllNodes(fields)[0].performTextInput(phone)
    Stub.otps.remove(phone)
    tap("获取验证码")
    onAllNodes(fields)[1].performTextInput(Stub.otp(phone))
    tap("我同意获取基因报告", substring = true)
    tap("验证并查询")
    waitFor(subject)
    tap(subject)
    waitFor(report)
    tap(report)
    tap("确认导入并合并")
}
