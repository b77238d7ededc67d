/*
 * Drives the nutrition guidance screen through the Compose test rule with one stored plan. It
 * checks three flows in order: editing the eat-more list and saving it into the same NutritionPlan
 * object, regenerating the lists from a new request text, and adding a nutrient's supplement to
 * the medicine cabinet as a supplement medication. The assertions read the shared plan instance,
 * so the screen must change that object in place rather than replace it.
 */
package cn.mellatec.health.nutrition

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.isSupplement
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionEditTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun editRegenerateAndAddASupplementToTheCabinet() {
        val plan = NutritionPlan(
            requestText = "有高血压",
            eatMore = listOf(FoodItem(name = "香蕉")),
            nutrients = listOf(NutrientItem(name = "钾", foods = listOf("香蕉"))),
        )
        // The plan is saved before launch so the screen opens on it rather than on the empty
        // state.
        Store.shared.nutritionPlans.add(plan)
        Store.shared.save()
        launchApp()
        compose.settle()
        compose.tapText("健康档案")
        compose.tapText("营养指导")

        // edit: a food added to 多吃 reaches the plan on 完成
        compose.tapText("编辑")
        // fromEnd = 3 picks the third text field counted from the front, and fromEnd = 2 below
        // picks the second "添加" button.
        compose.type("土豆", fromEnd = 3)
        compose.tapText("添加", fromEnd = 2)
        compose.tapText("完成")
        assertEquals(listOf("香蕉", "土豆"), plan.eatMore.map { it.name })

        // regenerate with a new request: the lists come from the stand-in's answer
        compose.tapText("编辑")
        compose.type("尿酸高")
        compose.tapText("用新要求重新生成 AI 饮食清单")
        // Regeneration is asynchronous. Its finish is detected by the plan's requestText changing,
        // and then the new lists are read.
        compose.waitUntil(20_000) { plan.requestText == "尿酸高" }
        compose.settle()
        assertEquals(listOf("低脂奶", "樱桃"), plan.eatMore.map { it.name })
        assertEquals(listOf("动物内脏", "啤酒"), plan.eatLess.map { it.name })
        assertTrue(compose.shows("低脂奶"))

        // a nutrient's supplement goes into the medicine cabinet
        compose.tapText("在吃钾补充剂？加入个人药箱")
        compose.tapText("加入药箱")
        // single() also checks that the cabinet gains exactly one medication, named after the
        // nutrient.
        val med = Store.shared.meds.single()
        assertEquals("钾", med.name)
        assertTrue(med.isSupplement)
        assertTrue(compose.shows("已在个人药箱：钾"))
    }
}
