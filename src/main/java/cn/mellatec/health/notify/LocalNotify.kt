/*
 * Schedules, cancels and posts local reminders. schedule builds a broadcast Intent to
 * MedAlarmReceiver, arms it in AlarmManager under a request code derived from the reminder id, and
 * records the id in a newline-separated roster in Prefs under tg.alarms; cancel undoes both steps.
 * cancel(prefix) and cancelAll learn which alarms exist only from that roster, so an alarm can be
 * cancelled by them only if it was armed through schedule. When the alarm fires, the receiver
 * calls show, which posts the notification and, for medication reminders, adds buttons routed to
 * MedActionReceiver.
 */
package cn.mellatec.health.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.mellatec.health.MainActivity
import cn.mellatec.health.R
import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.data.millis
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * 本地定时通知。Android 把定时通知拆成两半：
 *  - AlarmManager 负责"准点触发"（即使进程被杀、设备 Doze 也能唤醒一次）；
 *  - 一个 BroadcastReceiver 接到触发后才真正 post 一条系统通知栏通知。
 * 所以排程 = 算好下一次的绝对时间 + setExactAndAllowWhileIdle；循环提醒每触发一次就在
 * [MedAlarmReceiver] 里排下一次。
 */
object LocalNotify {
    private val ctx: Context get() = TGApplication.instance
    /**
     * Channel id shared by install and show; install must have run before show posts, or on API
     * 26+ the notification is not displayed.
     */
    const val CHANNEL = "tg.med"

    // PendingIntent 的"不可变 + 同一实例复用更新"两件套。缺可变性标志在 Android 12+
    // 会抛错；用 UPDATE_CURRENT 保证同 requestCode 的 PendingIntent 取到最新 extras。
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** 需要通知授权时的回调（由界面层设置）。 */
    var onNeedPermission: (() -> Unit)? = null

    /** 建通知通道（API 26+ 必须，先于发通知创建）。高优先级 → 弹出、响铃、浮动。 */
    fun install() {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "用药与健康提醒", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "按时吃药、今日健康任务" })
    }

    /**
     * Below API 33 notifications need no runtime permission, so only newer releases check
     * POST_NOTIFICATIONS.
     */
    fun granted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
               PackageManager.PERMISSION_GRANTED

    /** 未授权时触发授权回调，返回当前是否已授权。 */
    fun requestAuth(): Boolean {
        if (!granted()) onNeedPermission?.invoke()   // 走系统授权流
        return granted()             // 回调异步，此刻未授权时通常仍为 false
    }

    private fun pending(id: String, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(ctx, id.hashCode(), intent, FLAGS)   // 用 id 哈希做 requestCode → 每个提醒独立、可被精确取消

    /**
     * Scheduling an id that is already armed replaces the earlier alarm, since the same request
     * code finds the same PendingIntent and FLAG_UPDATE_CURRENT rewrites its extras.
     */
    fun schedule(id: String, at: LocalDateTime, title: String, body: String, extras: Map<String, String> = emptyMap(), repeatDaily: Boolean = false) {
        val i = Intent(ctx, MedAlarmReceiver::class.java).apply {
            putExtra("id", id); putExtra("title", title); putExtra("body", body); putExtra("repeat", repeatDaily)
            for ((k, v) in extras) putExtra(k, v)   // 透传 time/day/weekly 等，供接收器据此展示/重排
        }
        val am = ctx.getSystemService(AlarmManager::class.java)
        val triggerAt = at.millis()   // 下次触发的绝对时刻（epoch 毫秒）
        val pi = pending(id, i)
        // Android 12+ 精确闹钟是可撤销权限；没授权就退化为"非精确"（接受轻微漂移）。
        // 宁可晚几分钟提醒，也不因没拿到权限整个崩。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)   // Doze 下也精确唤醒
        // Recorded after arming so cancel and the reschedule calls can still find the alarm after
        // a process restart.
        remember(id)
    }

    fun cancel(id: String) {
        // A bare Intent is enough: PendingIntent matching ignores extras, so only the request code
        // and target receiver have to match what schedule used.
        ctx.getSystemService(AlarmManager::class.java).cancel(pending(id, Intent(ctx, MedAlarmReceiver::class.java)))
        forget(id)
    }

    /** 取消一整族闹钟（按谓词筛选已排 id）。 */
    fun cancel(prefix: (String) -> Boolean) {
        (scheduledIds().filter(prefix)).forEach { cancel(it) }
    }

    /** 取消全部已排提醒，并清空通知栏上本应用的通知。 */
    fun cancelAll() {
        scheduledIds().forEach { cancel(it) }
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    // 跨进程持久的"已排提醒"id 名册（key-value 偏好，换行分隔）。进程被杀后仍知道已排了谁。
    private fun scheduledIds(): Set<String> =
        Prefs.string("tg.alarms")?.split("\n")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    private fun remember(id: String) {
        // Set union keeps each id once, so scheduling the same reminder again does not grow the
        // roster.
        Prefs.setString("tg.alarms", (scheduledIds() + id).joinToString("\n"))
    }

    private fun forget(id: String) {
        Prefs.setString("tg.alarms", (scheduledIds() - id).joinToString("\n"))
    }

    /** 算"今天/明天的 h:m 整"的下一触发时刻。 */
    fun nextAt(h: Int, m: Int, now: LocalDateTime = LocalDateTime.now()): LocalDateTime {
        // Example: at 08:30 with h=8, m=0, today's 08:00 is not after now, so tomorrow 08:00 is
        // returned; with h=9 the result is today 09:00.
        val today = now.toLocalDate().atTime(LocalTime.of(h, m))
        return if (today.isAfter(now)) today else today.plusDays(1)   // 今天还没到→今天；已过/正好→明天
    }

    /** 真正 post 通知：闹钟触发后，这里才在通知栏露脸。
     *  @param medTime 非空表示用药提醒，附带「已服 / 10 分钟后提醒」按钮 */
    fun show(id: String, title: String, body: String, medTime: String?, day: String?) {
        if (!granted()) return   // 没授权就静默丢弃
        // All tap intents share request code 0 and carry no extras, so one PendingIntent serves
        // every notification.
        val tap = PendingIntent.getActivity(   // 点通知 → 打开 app
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tg).setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body)).setContentText(body)
            .setAutoCancel(true).setContentIntent(tap).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("tg.med")   // 提醒成组堆叠，免得刷屏
            .apply {
                if (medTime != null) {   // 用药提醒 → 通知栏就地操作，不必先点开 app
                    addAction(showAction(id, medTime, day, title, body, MedReminder.takenAction, "已服"))
                    addAction(showAction(id, medTime, day, title, body, MedReminder.snoozeAction, "10 分钟后提醒"))
                }
            }.build()
        // Failures while posting are swallowed, so a failed notify never crashes the alarm
        // receiver that called show.
        runCatching { NotificationManagerCompat.from(ctx).notify(id.hashCode(), n) }   // 用 id 哈希作 notification id → 同 id 覆盖而非堆叠
    }

    /** 带 extras 的操作广播 PendingIntent（"已服"/"推迟"），requestCode 按 (id, action) 独立避免串扰。 */
    private fun showAction(id: String, time: String, day: String?, title: String, body: String, action: String, label: String): NotificationCompat.Action {
        // A null day is stored as an empty string, which MedActionReceiver reads back with
        // orEmpty.
        val pi = PendingIntent.getBroadcast(ctx, (id + action).hashCode(),
            Intent(ctx, MedActionReceiver::class.java)
                .putExtra("action", action).putExtra("time", time).putExtra("day", day.orEmpty())
                .putExtra("nid", id).putExtra("title", title).putExtra("body", body), FLAGS)
        return NotificationCompat.Action(0, label, pi)
    }

    /**
     * 循环任务 → 每日本地提醒（id 为 `tg.task.<taskId>`）：先清掉旧的这类 id，再对每个
     * `recurring && notifyHour >= 0` 的任务从下一个 h:m 起排一条每日提醒。删改/清空因此无需记任务 id。
     */
    fun reschedule(tasks: List<TaskItem>) {
        // Clearing first means a task that was deleted, stopped recurring or lost its notify hour
        // is left with no alarm.
        cancel { it.startsWith("tg.task.") }
        for (t in tasks) {
            if (!t.recurring || t.notifyHour < 0) continue
            // Only the first fire is set here; because repeatDaily is true and the id lies outside
            // tg.med.r., MedAlarmReceiver re-arms it one day later on each delivery.
            val at = nextAt(t.notifyHour, t.notifyMinute)
            schedule("tg.task.${t.id}", at, "小真 · 今日健康", t.title, repeatDaily = true)   // 每日循环，标题固定
        }
    }
}
