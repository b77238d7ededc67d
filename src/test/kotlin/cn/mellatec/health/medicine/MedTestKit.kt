package cn.mellatec.health.medicine

import android.Manifest
import android.app.AlarmManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import cn.mellatec.health.TGApplication
import cn.mellatec.health.settle
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Medicine and reminder test helpers: the three tab stacks stay composed, hidden ones off screen. */

fun ComposeTestRule.shown(text: String): Int =
    onAllNodesWithText(text).fetchSemanticsNodes().indexOfFirst { it.boundsInWindow.width > 0f }

/** Taps the node showing [text] on the screen, not one in a hidden tab. */
fun ComposeTestRule.tapShown(text: String) {
    val i = shown(text)
    check(i >= 0) { "「$text」 is not on the screen" }
    onAllNodesWithText(text)[i].performClick()
    settle()
}

/** Taps the top bar's trailing icon button ("+" in the cabinet, "⋯" on a medication). */
fun ComposeTestRule.tapTopRight() {
    onAllNodes(isRoot())[0].performTouchInput { click(Offset(width - 30.dp.toPx(), 25.dp.toPx())) }
    settle()
}

/** The user allowed notifications (Android 13+ asks at run time). */
fun grantNotifications() = shadowOf(TGApplication.instance).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

private val alarms get() = shadowOf(TGApplication.instance.getSystemService(AlarmManager::class.java))

/** The alarms AlarmManager holds: LocalNotify's id → when it fires. */
fun alarmsById(): Map<String, LocalDateTime> = alarms.scheduledAlarms.associate {
    shadowOf(it.operation).savedIntent.getStringExtra("id")!! to
        LocalDateTime.ofInstant(Instant.ofEpochMilli(it.triggerAtTime), ZoneId.systemDefault())
}

/** Fires the alarm [id] as the system does: it is dropped from AlarmManager, then its broadcast goes out. */
fun fireAlarm(id: String) {
    val pi = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }.operation!!
    TGApplication.instance.getSystemService(AlarmManager::class.java).cancel(pi)
    pi.send()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}
