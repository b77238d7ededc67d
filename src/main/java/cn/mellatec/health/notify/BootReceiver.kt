/*
 * Runs when the boot broadcast arrives and rebuilds every kind of reminder from persisted data.
 */
package cn.mellatec.health.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.fitness.FitReminder

/** 开机：AlarmManager 闹钟在重启后会清空，这里重新把用药、任务与健身提醒挂起来。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Must come first: each reschedule below appends ids to this roster, so clearing it
        // afterwards would erase them.
        Prefs.remove("tg.alarms")   // 旧进程记下的闹钟已随重启清空
        MedReminder.reschedule()    // 用药提醒重排
        LocalNotify.reschedule(Store.shared.tasks)   // 每日循环任务的绑定提醒
        FitReminder.reschedule(Store.shared.fitnessPlans.filter { it.active }.maxByOrNull { it.createdAt })   // 最新的进行中健身计划的训练提醒
    }
}
