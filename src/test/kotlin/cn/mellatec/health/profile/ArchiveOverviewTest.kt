package cn.mellatec.health.profile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.ProfileFieldItem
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
class ArchiveOverviewTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun headerCountsTheSourcesPresentAndEditsTheName() {
        // a filled profile field and two checkup reports, no gene report
        val db = Store.shared
        db.profileFields.add(ProfileFieldItem(key = "身高", value = "170 cm", source = "口述", filled = true))
        db.metrics.add(MetricItem(name = "空腹血糖(GLU)", value = "5.1", unit = "mmol/L", reportID = "r1", reportDate = "2024-05-01"))
        db.metrics.add(MetricItem(name = "空腹血糖(GLU)", value = "6.8", unit = "mmol/L", statusRaw = "high", reportID = "r2", reportDate = "2025-05-01"))
        db.save()
        launchApp()
        compose.settle()
        compose.tap("健康档案")

        assertTrue(compose.onScreen("2/3"))
        assertTrue(compose.onScreen(" 体检报告 2"))
        // no report yet: the guidance bar offers the import
        assertTrue(compose.onScreen("导入基因报告，生成五方面的个性化指导"))

        // The name in the header: 取消 keeps the placeholder, 确定 shows and stores the typed name.
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        compose.tap("我的档案")
        compose.onNode(field).performTextInput("小明")
        compose.tap("取消")
        assertTrue(compose.onScreen("我的档案") && !compose.onScreen("小明"))
        compose.tap("我的档案")
        compose.onNode(field).performTextInput("小明")
        compose.tap("确定")
        assertTrue(compose.onScreen("小明") && !compose.onScreen("我的档案"))
        assertEquals("小明", db.personals.single().displayName)

        // The questionnaire opened from the profile page sits under the page's one title bar.
        compose.tap(" 基础画像")
        compose.tap("更新问卷（9 题）")
        assertTrue(compose.onScreen("更新问卷") && !compose.onScreen("更新健康问卷"))
    }
}
