package cn.mellatec.health

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.HealthConnectClient
import cn.mellatec.health.ai.HealthSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReturningUserTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tab(label: String) {
        // The tab bar is drawn after the three stacks, so its label is the last node with that text.
        compose.onAllNodesWithText(label).onLast().performClick()
        compose.settle()
    }

    /** Consent given and onboarding done: the app opens on the Today tab; each tab keeps its own
     *  stack, and tapping the current tab again or the phone's back pops it to its root. */
    @Test
    fun landsOnTodayAndSwitchesTabs() {
        HealthSync.sdkStatus = { HealthConnectClient.SDK_UNAVAILABLE }   // Robolectric has no Health Connect
        launchApp().use {
            compose.settle()
            assertEquals(AppState.Tab.today, AppState.tab)
            compose.onNodeWithText("今日任务").assertIsDisplayed()

            tab("健康问答")
            assertEquals(AppState.Tab.chat, AppState.tab)
            compose.onNodeWithText("告诉小真...").assertIsDisplayed()
            compose.onNodeWithText("今日任务").assertIsNotDisplayed()

            tab("健康档案")
            compose.onNodeWithText("我的健康档案").assertIsDisplayed()
            compose.onNodeWithText("个人药箱").performClick()
            compose.settle()
            compose.onNodeWithText("药箱还是空的", substring = true).assertIsDisplayed()

            tab("健康计划")
            compose.onNodeWithText("今日任务").assertIsDisplayed()
            tab("健康档案")
            compose.onNodeWithText("药箱还是空的", substring = true).assertIsDisplayed()
            tab("健康档案")
            compose.onNodeWithText("我的健康档案").assertIsDisplayed()

            // The phone's back pops the current tab's pushed page; at its root it leaves the app.
            compose.onNodeWithText("个人药箱").performClick()
            compose.settle()
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.settle()
            compose.onNodeWithText("我的健康档案").assertIsDisplayed()
            it.onActivity { a -> assertFalse(a.isFinishing); a.onBackPressedDispatcher.onBackPressed(); assertTrue(a.isFinishing) }
        }
    }
}
