/*
 * Receives the broadcast armed by LocalNotify.schedule and turns it into a visible notification
 * through LocalNotify.show. Repeating non-medication reminders get their next alarm armed here, so
 * after the first one each occurrence depends on the previous delivery or on a reschedule call.
 */
package cn.mellatec.health.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.mellatec.health.data.MedSchedule
import java.time.LocalDateTime

/**
 * 闹钟触发时的回调。系统到点把我们 schedule() 时塞进 Intent 的 extras 原样交还。
 * 先弹通知；repeat 为真时续排：`tg.med.r.*` 交给 MedReminder 整体重排，
 * 其余按 weekly 续到 7 天或 1 天后的同一时刻。
 */
class MedAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val title = intent.getStringExtra("title") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        val medTime = intent.getStringExtra("time")
        // A missing or empty day falls back to MedSchedule.dayKey(), so show never receives a null
        // day.
        val day = intent.getStringExtra("day").orEmpty().ifEmpty { MedSchedule.dayKey() }
        LocalNotify.show(id, title, body, medTime, day)   // 准点的那一刻，把通知真正弹到通知栏
        if (intent.getBooleanExtra("repeat", false)) {   // repeat 为真才续排
            if (id.startsWith("tg.med.r.")) {
                // 用药提醒：交由 MedReminder 重新排程
                MedReminder.reschedule()
            } else {
                // 其他循环提醒：续到 7 天（weekly）或 1 天后，秒与纳秒清零
                val weekly = intent.getStringExtra("weekly") == "1"
                // Computed from the delivery time, not the original slot: a daily reminder
                // delivered at 08:03:41 next fires at 08:03 tomorrow.
                val next = LocalDateTime.now().plusDays(if (weekly) 7L else 1L)
                    .withSecond(0).withNano(0)
                val extras = if (weekly) mapOf("weekly" to "1") else emptyMap()
                LocalNotify.schedule(id, next, title, body, extras, repeatDaily = true)
            }
        }
    }
}
