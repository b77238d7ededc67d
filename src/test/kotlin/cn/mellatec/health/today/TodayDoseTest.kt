/*
 * Adds a medication with two dose times and launches offline, then checks that the counter starts
 * at 0/2. Tapping the drug's name stores one dose log for today, and tapping again removes it.
 */
package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

/** Ticking a dose in 今日用药 stores its dose log (MedSchedule.toggle); ticking again takes it back. */
@RunWith(RobolectricTestRunner::class)
class TodayDoseTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun tickingADoseStoresItsLog() {
        val db = Store.shared
        val med = Medication(name = "氨氯地平", timesRaw = mutableListOf("08:00", "20:00"))
        db.meds.add(med)
        launchApp(up = false).use {
            compose.settle()
            assertTrue(compose.shows("0/2 已服"))
            compose.tap("氨氯地平")   // the 20:00 dose, the last row
            val log = db.doseLogs.single()
            // The log ties together the medication's uid, today's key from MedSchedule.dayKey()
            // and the tapped row's time.
            assertEquals(listOf(med.uid, MedSchedule.dayKey(), "20:00"), listOf(log.medUID, log.day, log.time))
            assertTrue(compose.shows("1/2 已服"))
            // A second tap on the same row toggles the dose off, and the store goes back to
            // holding no dose logs.
            compose.tap("氨氯地平")
            assertTrue(db.doseLogs.isEmpty())
        }
    }
}
