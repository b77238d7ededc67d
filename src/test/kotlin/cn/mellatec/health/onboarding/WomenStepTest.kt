/*
 * Launches the app at onboarding, picks only 男 on the questionnaire and moves on. It checks that
 * the next screen is the interview and that no 女性健康 text appears anywhere.
 */
package cn.mellatec.health.onboarding

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WomenStepTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The women's step is only for a female profile: a male one goes from the questionnaire
     *  straight to the interview. */
    @Test
    fun maleProfileSkipsWomenStep() {
        launchApp(consented = true, onboarded = false).use {
            compose.settle()
            compose.onNodeWithText("开始").performClick()
            compose.settle()
            // Only sex is answered. The test relies on 下一步 accepting an otherwise empty
            // questionnaire.
            compose.onNodeWithText("男").performClick()
            compose.onNodeWithText("下一步").performClick()
            compose.settle()
            compose.onNodeWithText("聊聊你的情况").assertIsDisplayed()
            // Counting zero nodes with that text checks that the step is not even composed off
            // screen.
            compose.onAllNodesWithText("女性健康").assertCountEquals(0)
        }
    }
}
