/*
 * Checks which medications MedReminder.reschedule turns into alarms and how one alarm's text
 * merges several medications. Six medications cover the rules: a plain one, one with two times and
 * a meal note, an as-needed one, one with reminders off, a course that has already ended, and an
 * archived one. The expected result is shared "tg.med.r.<time>" alarms for 08:00 and 20:00, plus
 * tomorrow's follow-up for 08:00 only. Tomorrow's 20:00 dose is already logged, so it gets no
 * follow-up.
 */
package cn.mellatec.health.notify

import android.app.AlarmManager
import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.startMillis
import cn.mellatec.health.medicine.alarmsById
import cn.mellatec.health.medicine.grantNotifications
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MedReminderRulesTest {
    @Test
    fun oneReminderPerTimeForTheMedsThatWantOne() {
        grantNotifications()
        // Tomorrow is used because its follow-ups are in the future at any hour the test runs.
        val day = LocalDate.now().plusDays(1)
        val meds = listOf(
            Medication(name = "阿托伐他汀钙片", timesRaw = mutableListOf("08:00")),
            Medication(name = "二甲双胍片", timesRaw = mutableListOf("08:00", "20:00"), meal = "after"),
            Medication(name = "布洛芬", timesRaw = mutableListOf("12:00"), asNeeded = true),
            Medication(name = "维生素D", timesRaw = mutableListOf("13:00"), remind = false),
            Medication(name = "阿莫西林", timesRaw = mutableListOf("14:00"), durationDays = 5,
                startDate = LocalDate.now().minusDays(10).startMillis()),
            Medication(name = "氨氯地平", timesRaw = mutableListOf("15:00"), archived = true),
        )
        // Tomorrow's 20:00 dose is already logged, so it gets no follow-up.
        MedReminder.reschedule(meds, listOf(MedDoseLog(meds[1].uid, MedSchedule.dayKey(day), "20:00")))

        // Only main reminders and tomorrow's follow-ups are compared, so today's follow-ups don't
        // affect the result whether or not they have already passed.
        val key = MedSchedule.dayKey(day)
        assertEquals(setOf("tg.med.r.08:00", "tg.med.r.20:00", "tg.med.f.$key.08:00"),
            alarmsById().keys.filter { it.startsWith("tg.med.r.") || it.startsWith("tg.med.f.$key") }.toSet())
        val am = shadowOf(TGApplication.instance.getSystemService(AlarmManager::class.java))
        // The alarm's text comes from the intent saved in its PendingIntent, found by the "id"
        // extra.
        val body = am.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .first { it.getStringExtra("id") == "tg.med.r.08:00" }.getStringExtra("body")
        // Both 08:00 medications share one body, joined by "、", and the meal note follows the
        // medication that has it.
        assertEquals("阿托伐他汀钙片 1 片、二甲双胍片 1 片（饭后）", body)
    }
}
