package cn.mellatec.health.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveOverviewTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun completenessCountsTheSourcesPresent() {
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
    }
}
