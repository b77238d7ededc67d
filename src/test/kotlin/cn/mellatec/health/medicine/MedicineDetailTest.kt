package cn.mellatec.health.medicine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A returning user with one medication, a dose taken today and a gene report, opens it from the cabinet. */
@RunWith(RobolectricTestRunner::class)
class MedicineDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun reminders() = alarmsById().keys.filter { it.startsWith("tg.med.r.") }.sorted()

    @Test
    fun seeEditPauseResumeAndDeleteAMedication() {
        val med = Medication(name = "阿托伐他汀钙片", timesRaw = mutableListOf("08:00", "20:00"))
        Store.shared.meds.add(med)
        Store.shared.doseLogs.add(MedDoseLog(med.uid, MedSchedule.dayKey(), "08:00"))
        Store.shared.save()
        GeneReportStore.saveStructured(GeneReportData.fromCards(listOf(
            GeneItem(gene = "SLCO1B1", domain = "降脂", detail = "阿托伐他汀等他汀类药物慢代谢，需减量", category = "pgx"))))
        grantNotifications()
        launchApp()
        compose.settle()
        assertEquals(listOf("tg.med.r.08:00", "tg.med.r.20:00"), reminders())

        compose.tapShown("健康档案")
        compose.tapShown("个人药箱")
        compose.tapShown("阿托伐他汀钙片")
        assertTrue(compose.shown("最近 7 天") >= 0)
        assertTrue(compose.shown("你的基因报告里有相关提示") >= 0)
        assertTrue(compose.shown("SLCO1B1 · 降脂") >= 0)

        // Dose rules: three times a day, and the reminders follow.
        compose.tapShown("调整")
        compose.tapShown("3 次")
        // Added times follow the latest, four hours on, capped at 23:00 then 23:30, and never twice.
        repeat(3) { compose.tapShown("添加时间") }
        assertEquals(listOf("08:00", "12:30", "20:00", "23:00", "23:30"), med.timesRaw)
        compose.tapShown("3 次")
        compose.tapShown("完成")
        assertTrue(compose.shown("12:30") >= 0)
        assertEquals(listOf("tg.med.r.08:00", "tg.med.r.12:30", "tg.med.r.20:00"), reminders())

        // Label info.
        compose.tapTopRight()
        compose.tapShown("编辑药品信息")
        compose.onAllNodesWithText("这个药用来治疗或预防什么")[0].performTextInput("降低血脂")
        compose.tapShown("完成")
        assertTrue(compose.shown("用来做什么") >= 0)
        assertTrue(compose.shown("降低血脂") >= 0)

        // Pausing cancels its reminders, follow-ups included; resuming brings them back.
        compose.tapTopRight()
        compose.tapShown("停用（不再提醒）")
        assertTrue(compose.shown("已停用") >= 0)
        assertEquals(emptyList<String>(), alarmsById().keys.filter { it.startsWith("tg.med.") })
        compose.tapTopRight()
        compose.tapShown("恢复服用")
        assertEquals(listOf("tg.med.r.08:00", "tg.med.r.12:30", "tg.med.r.20:00"), reminders())

        // Deleting takes its dose logs and reminders with it.
        compose.tapTopRight()
        compose.tapShown("从药箱删除")
        compose.tapShown("删除")
        assertTrue(compose.shown("药箱还是空的。点右上角「+」拍下药盒，小真帮你识别药品、按时提醒。") >= 0)
        assertEquals(0 to 0, Store.shared.meds.size to Store.shared.doseLogs.size)
        assertEquals(emptyList<String>(), alarmsById().keys.filter { it.startsWith("tg.med.") })

        // The cabinet's gene card opens the gene report.
        compose.tapShown("用药基因")
        assertTrue(compose.shown("你的基因健康画像") >= 0)
    }
}
