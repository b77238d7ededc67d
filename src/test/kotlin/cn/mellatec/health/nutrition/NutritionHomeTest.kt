/*
 * Runs the nutrition flow from an empty state. It types a request and generates a list, stored as
 * the only plan and marked active. It then logs a meal picked from that list, checks the score tip
 * and the covered-nutrient section, and opens the meal list from the plan tab. Finally it calls
 * emptyStateGenerate directly to show that a second plan becomes the active one and the first is
 * deactivated.
 */
package cn.mellatec.health.nutrition

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun generateAListFromARequestLogAMatchingMealAndSeeTheScoreMove() {
        launchApp()
        compose.settle()
        compose.tapText("健康档案")
        compose.tapText("营养指导")
        compose.type("有高血压")
        compose.tapText("生成我的饮食清单")
        compose.waitUntil(20_000) { compose.shows("重点营养素") }
        // the stand-in's answer for blood pressure, stored as the one active plan
        val first = Store.shared.nutritionPlans.single()
        assertTrue(first.active)
        assertEquals("有高血压", first.requestText)
        assertEquals(listOf("香蕉", "芹菜"), first.eatMore.map { it.name })
        assertEquals(listOf("咸菜", "加工肉"), first.eatLess.map { it.name })
        assertEquals(listOf("钾"), first.nutrients.map { it.name })
        assertTrue(compose.shows("还没记录今天吃了什么"))

        // a meal from the list: 香蕉 +15 and 钾 covered +10
        compose.tapText("记一餐")
        compose.tapText("🍌 香蕉")
        compose.tapText("记下")
        // Logging a meal is asynchronous. The wait covers both the confirmation button and the
        // stored log.
        compose.waitUntil(20_000) { compose.shows("完成") && Store.shared.healthLogs.isNotEmpty() }
        compose.tapText("完成")
        // 香蕉 gives 15 and covered 钾 gives 10, for 25. One more 芹菜 adds 15, giving 40.
        assertTrue(compose.shows("再吃一份芹菜，就能到 40 分"))
        assertTrue(compose.shows("今天已覆盖"))

        // the meal list, from Today's diet section
        compose.tapText("健康计划")
        compose.tapText("饮食清单")
        assertTrue(compose.shows("饮食记录"))
        assertTrue(compose.shows("香蕉"))

        // generating again: the new plan is the active one and the old one is not
        val failed = mutableStateOf(false)
        // The call runs on Dispatchers.IO with fresh state holders. The failed flag lets the wait
        // below end early on an error, and the assertion then reports the failure.
        emptyStateGenerate(SpeechInput(), CoroutineScope(Dispatchers.IO), mutableStateOf(false), failed, mutableStateOf("尿酸高"))
        compose.waitUntil(20_000) { Store.shared.nutritionPlans.size == 2 || failed.value }
        // The destructuring assumes the new plan is appended after the old one.
        val (old, new) = Store.shared.nutritionPlans
        assertFalse(failed.value)
        assertFalse(old.active)
        assertTrue(new.active)
        assertEquals(listOf("低脂奶", "樱桃"), new.eatMore.map { it.name })
    }
}
