package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From a checkup, Today shows the stand-in's assessment as tasks (TaskEngine.sync) and as the
 * proactive topic; its reply 好，帮我记 adds the recheck to 近期待办 and quiets the topic for today.
 */
@RunWith(RobolectricTestRunner::class)
class TopicReplyTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun assessmentBecomesTasksAndTopicReplyAddsFollowup() {
        val db = Store.shared
        db.metrics.add(MetricItem("低密度脂蛋白", "4.5", "mmol/L", "<3.4", "high", reportID = "r1", reportDate = "2026-01-01"))
        launchApp().use {
            compose.settle()
            compose.waitText("关于「血脂管理」，该安排复查了")
            assertTrue(compose.shows("少吃肥肉和油炸"))
            assertEquals(setOf("lipid"), db.tasks.map { it.sourceTopic }.toSet())

            compose.tap("好，帮我记")
            val followup = db.tasks.single { it.sourceTopic == "主动话题" }
            assertEquals(listOf("复查：血脂管理 · 3 个月后复查血脂", false), listOf(followup.title, followup.recurring))
            assertTrue(compose.shows("近期待办"))
            assertFalse(compose.shows("该安排复查了"))
            assertTrue(ProactiveEngine.isSnoozedToday())
        }
    }
}
