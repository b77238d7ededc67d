/*
 * Runs MedSchedule under Robolectric against the shared Store. slots() lists today's doses of the
 * medications that are due, ordered by time, and toggle() records or removes today's dose for a
 * slot and saves the store. med() builds a medication that started three days ago unless told
 * otherwise.
 */
package cn.mellatec.health.data

import cn.mellatec.health.TGApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MedScheduleTest {
    private val today = LocalDate.now()
    private fun med(name: String, vararg times: String, order: Int = 0, start: LocalDate = today.minusDays(3)) =
        Medication(name = name, timesRaw = times.toMutableList(), order = order, startDate = start.startMillis())

    @Test
    fun slotsOfActiveMedicationsByTime() {
        val a = med("二甲双胍", "20:00", "08:00", order = 1)
        val b = med("氨氯地平", "08:00")
        val meds = listOf(a, b,
            med("已归档", "08:00").apply { archived = true },
            med("必要时", "08:00").apply { asNeeded = true },
            med("明天开始", "08:00", start = today.plusDays(1)),
            med("疗程已满", "08:00", start = today.minusDays(5)).apply { durationDays = 5 },
            med("疗程最后一天", "12:00", start = today.minusDays(4)).apply { durationDays = 5 })
        // At 08:00 the order-0 medication comes before the order-1 one, though it is listed
        // second. Archived, as-needed and not-yet-started medications are left out, as is a 5-day
        // course begun 5 days ago, while one begun 4 days ago is on its last day.
        assertEquals(listOf("氨氯地平@08:00", "二甲双胍@08:00", "疗程最后一天@12:00", "二甲双胍@20:00"),
            MedSchedule.slots(meds, today).map { "${it.med.name}@${it.time}" })
    }

    @Test
    fun toggleRecordsThenCancelsTodaysDose() {
        val db = Store.shared
        val slot = DoseSlot(med("阿司匹林", "08:00"), "08:00")
        // A dose logged yesterday is seeded so the test can show that toggling touches only
        // today's day key.
        db.doseLogs.add(MedDoseLog(medUID = slot.med.uid, day = MedSchedule.dayKey(today.minusDays(1)), time = "08:00"))

        // The first toggle adds today's log, giving two logs for this medication.
        MedSchedule.toggle(slot, db)
        val taken = MedSchedule.log(slot, db.doseLogs)
        assertNotNull(taken)
        assertEquals(MedSchedule.dayKey(today), taken!!.day)
        assertEquals(2, db.doseLogs.count { it.medUID == slot.med.uid })
        // toggle saves, and the store's file gets the new log
        val file = File(TGApplication.instance.filesDir, "store.json")
        // The save may land after toggle returns, so the file is polled for up to 10 seconds until
        // it holds the new log's id.
        val until = System.currentTimeMillis() + 10_000
        while (!(file.exists() && file.readText().contains(taken.id)) && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(file.readText().contains(taken.id))

        // A second toggle finds today's log and removes it.
        MedSchedule.toggle(slot, db)
        assertNull(MedSchedule.log(slot, db.doseLogs))
        // yesterday's dose stays
        assertEquals(1, db.doseLogs.count { it.medUID == slot.med.uid })
    }
}
