package cn.mellatec.health

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.TaskItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootTest {
    /** BOOT_COMPLETED reaches the manifest's BootReceiver, which drops the alarms the old process
     *  recorded and sets the reminders again. */
    @Test
    fun bootCompletedReschedulesReminders() {
        // A store file the app can't read is kept aside, not overwritten by the next save.
        val unreadable = "{\"tasks\":[{\"title\":\"早睡\",\"notifyHour\":\"八点\"}]}"
        val app = ApplicationProvider.getApplicationContext<Context>()
        File(app.filesDir, "store.json").writeText(unreadable)
        val task = TaskItem(title = "快走 30 分钟", notifyHour = 8)
        Store.shared.tasks.add(task)
        Store.shared.writeNow()
        assertEquals(unreadable, File(app.filesDir, "store.json.bad").readText())
        Prefs.setString("tg.alarms", "tg.task.gone")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tg.task.${task.id}", Prefs.string("tg.alarms"))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
