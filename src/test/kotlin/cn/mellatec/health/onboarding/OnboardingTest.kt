/*
 * Walks a new user through every onboarding step in the real UI, then checks what was stored. The
 * steps are the questionnaire, the women's step, the chat interview, the skipped checkup and gene
 * steps, and the final intro. The stored data comes in three forms: raw codes in PersonalProfile,
 * display labels in profile fields, the code context in Prefs, and the interview text in the
 * health profile. The Health Connect status is forced to unavailable first, so the flow does not
 * depend on the platform.
 */
package cn.mellatec.health.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.HealthConnectClient
import cn.mellatec.health.AppState
import cn.mellatec.health.ai.AssessStore
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Used for buttons that start a new step, so the UI settles after each tap. pick does not
     * settle, because an option only changes state on the same page.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.settle()
    }

    /** The questionnaire is long: scroll to an option before tapping it. */
    private fun pick(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    /**
     * waitForIdle inside the condition lets recompositions and launched work run between checks,
     * for up to 20 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A new user goes from welcome through every step to the Today tab: the questionnaire's
     *  answers land in the profile, the interview talks with the stand-in, the plan is generated
     *  against it, and the intro finishes onboarding. */
    @Test
    fun welcomeToMainTabs() {
        HealthSync.sdkStatus = { HealthConnectClient.SDK_UNAVAILABLE }   // Robolectric has no Health Connect
        launchApp(consented = true, onboarded = false).use {
            compose.settle()
            tap("开始")

            // The text fields are filled in screen order. The profile asserts below show they are
            // name, birth year, height and weight.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("小芳")
            fields[1].performTextInput("1985")
            fields[2].performTextInput("165")
            fields[3].performTextInput("60")
            pick("女")
            pick("高血压")
            pick("无", 2)        // 药物过敏：「无」与其他选项互斥
            pick("青霉素")
            pick("在吸烟")
            pick("≤10 支/天")    // shown only for a current smoker
            tap("下一步")

            pick("规律")          // the women's step, for a female profile
            tap("下一步")

            val input = compose.onAllNodes(hasSetTextAction())[0]
            input.performTextInput("最近睡不好")
            compose.settle()
            // The send button has no text. It is found as the first clickable node whose left edge
            // is at or past the input's right edge, that is, the one beside the field.
            val right = input.fetchSemanticsNode().boundsInRoot.right
            val buttons = compose.onAllNodes(hasClickAction())
            buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= right }].performClick()
            // The reply is awaited in the stored chats: an assistant message in the onboarding
            // phase that mentions sleep.
            compose.waitUntil(20_000) {
                compose.waitForIdle()
                Store.shared.chats.any { it.phase == "onboarding" && it.role == "assistant" && "睡" in it.text }
            }
            tap("聊好了，下一步")

            tap("跳过 / 下一步")     // checkup
            tap("跳过 / 下一步")     // gene
            waitFor("准备好了")
            tap("开始使用")
            compose.onNodeWithText("今日任务").assertIsDisplayed()
        }

        // The profile keeps raw codes (F, hypertension, penicillin, le10, regular), while the
        // profile fields below keep the display labels.
        val p = Store.shared.personals.single()
        assertEquals("小芳", p.displayName)
        assertEquals("F", p.sex)
        assertEquals(1985, p.birthYear)
        assertEquals(165.0, p.heightCm, 0.0)
        assertEquals(listOf("hypertension"), p.conditions)
        assertEquals(listOf("penicillin"), p.allergies)
        assertEquals("le10", p.smokingPerDay)
        assertEquals("regular", p.menstrual)
        assertTrue(p.questionnaireDone && p.womenDone)
        val fields = Store.shared.profileFields.associate { it.key to it.value }
        assertEquals("女", fields["性别"])
        assertEquals("高血压", fields["现患慢病"])
        assertEquals("月经规律", fields["女性健康"])
        // The published context is JSON of raw codes, so it holds "hypertension" rather than the
        // label.
        assertTrue(Prefs.string("tg.profile.ctx")!!.contains("hypertension"))

        val hp = Store.shared.healthProfiles.single()
        assertEquals(listOf("最近睡不好"), hp.narrative)
        assertTrue(hp.profileMdCache.contains("最近睡不好"))    // refined by the stand-in
        // Generating the plan during onboarding must have loaded successfully, and finishing moves
        // the app to the main stage with the onboarded flag set.
        assertTrue(AssessStore.lastLoadSucceeded)
        assertEquals(AppState.Stage.main, AppState.stage)
        assertTrue(Prefs.bool("tg.onboarded"))
    }
}
