/*
 * Receives presses on the notification buttons built by LocalNotify.showAction, unpacks the extras
 * packed there, and hands them to MedReminder.handle.
 */
package cn.mellatec.health.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知栏「已服 / 10 分钟后提醒」按钮回调。 */
class MedActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without action or time the broadcast is dropped; day, title, body and nid fall back to
        // empty strings.
        val action = intent.getStringExtra("action") ?: return
        val time = intent.getStringExtra("time") ?: return
        val day = intent.getStringExtra("day").orEmpty()
        val title = intent.getStringExtra("title") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        val nid = intent.getStringExtra("nid") ?: ""
        MedReminder.handle(action, time, day, title, body, nid)
    }
}
