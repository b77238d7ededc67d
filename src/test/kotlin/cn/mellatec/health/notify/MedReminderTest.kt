package cn.mellatec.health.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.medicine.alarmsById
import cn.mellatec.health.medicine.fireAlarm
import cn.mellatec.health.medicine.grantNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * A medication taken at 08:00 and 20:00. Alarms fire as the system fires them (fireAlarm), and the
 * notification's buttons are pressed by sending their PendingIntents, so the broadcasts reach
 * MedAlarmReceiver and MedActionReceiver through the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class MedReminderTest {
    private val app get() = TGApplication.instance
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun press(n: Notification, label: String) {
        n.actions.first { it.title == label }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun remindersFireAndTheirActionsLogOrSnooze() {
        grantNotifications()
        LocalNotify.install()
        val med = Medication(name = "阿托伐他汀钙片", timesRaw = mutableListOf("08:00", "20:00"))
        Store.shared.meds.add(med)
        Store.shared.save()
        MedReminder.refresh()
        // Tomorrow's follow-ups are always ahead, whatever the time of day the test runs.
        val tomorrow = MedSchedule.dayKey(LocalDate.now().plusDays(1))
        val followUp = "tg.med.f.$tomorrow.08:00"
        assertTrue(alarmsById().keys.containsAll(listOf("tg.med.r.08:00", "tg.med.r.20:00", followUp, "tg.med.f.$tomorrow.20:00")))
        assertEquals(LocalDate.now().plusDays(1).atTime(8, 30), alarmsById()[followUp])

        // The main reminder posts its notification with both buttons, and re-arms for the next 08:00.
        fireAlarm("tg.med.r.08:00")
        val main = notifications.allNotifications.single()
        assertEquals("到吃药时间了 · 08:00", main.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("阿托伐他汀钙片 1 片", main.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("已服", "10 分钟后提醒"), main.actions.map { it.title.toString() })
        val next = alarmsById().getValue("tg.med.r.08:00")
        assertTrue(next.toLocalTime() == LocalTime.of(8, 0) && next > LocalDateTime.now() && next <= LocalDateTime.now().plusDays(1))

        // "10 分钟后提醒" dismisses it and sets one alarm ten minutes on.
        val before = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS)
        press(main, "10 分钟后提醒")
        assertTrue(notifications.allNotifications.isEmpty())
        val snooze = alarmsById().getValue("tg.med.s.08:00")
        assertTrue(snooze >= before.plusMinutes(10) && snooze <= LocalDateTime.now().plusMinutes(10))

        // The follow-up fires for a dose not yet logged; "已服" logs it for its day and cancels the
        // follow-up and the snooze, leaving the other time's.
        fireAlarm(followUp)
        val late = notifications.allNotifications.single()
        assertEquals("08:00 的药还没打卡", late.extras.getString(Notification.EXTRA_TITLE))
        press(late, "已服")
        assertEquals(listOf(Triple(med.uid, tomorrow, "08:00")), Store.shared.doseLogs.map { Triple(it.medUID, it.day, it.time) })
        assertTrue(notifications.allNotifications.isEmpty())
        val left = alarmsById().keys
        assertTrue(followUp !in left && "tg.med.s.08:00" !in left)
        assertTrue(left.containsAll(listOf("tg.med.r.08:00", "tg.med.r.20:00", "tg.med.f.$tomorrow.20:00")))

        // A restart clears every alarm; BootReceiver sets them again.
        alarmsById().keys.forEach(::dropAlarm)
        assertTrue(alarmsById().isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarmsById().keys.containsAll(listOf("tg.med.r.08:00", "tg.med.r.20:00", "tg.med.f.$tomorrow.20:00")))
    }

    private fun dropAlarm(id: String) {
        val am = app.getSystemService(android.app.AlarmManager::class.java)
        shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }
            .forEach { am.cancel(it.operation!!) }
    }
}
