package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import cn.mellatec.health.AppState
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.ui.CheckCircle
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// ============================================================
//  任务行：圆角浅底(非气泡)、✓ 用 sage。
// ============================================================

// 处理主动话题的回复：标记完成 / 追加跟进任务 / 今日不再提醒 / 打开聊天
private fun handleReply(store: Store, today: String, snoozed: MutableState<Boolean>, reply: ProactiveTopic.Reply) {
    when (val act = reply.act) {
        is ProactiveTopic.Act.MarkDone -> {
            // Only the first task whose title matches is marked. If no title matches, the reply
            // changes nothing and nothing is saved.
            val item = store.tasks.firstOrNull { it.title == act.title }
            if (item != null) {
                item.done = true
                item.completedOn = today
                store.save()
            }
        }
        is ProactiveTopic.Act.AddFollowup -> {
            // The new task's order is the current max plus one, so it sorts last. An empty list
            // gives order 1.
            store.tasks.add(TaskItem(act.title, "尽快安排", false, "小真帮你记的",
                (store.tasks.maxOfOrNull { it.order } ?: 0) + 1, "measure", "主动话题", false))
            store.save()
            // A follow-up also snoozes today, the same as Snooze, so the topic is not raised
            // again.
            ProactiveEngine.snoozeToday()
            // Writing the MutableState recomposes whatever reads it. Snooze and follow-up both
            // take this path.
            snoozed.value = true
        }
        ProactiveTopic.Act.Snooze -> {
            ProactiveEngine.snoozeToday()
            snoozed.value = true
        }
        ProactiveTopic.Act.OpenChat -> AppState.tab = AppState.Tab.chat
    }
}

@Composable
private fun TaskRow(item: TaskItem) {
    val store = Store.shared
    // Any unlisted kind falls back to the generic checkmark icon.
    val ic = when (item.kind) {
        "med" -> "pills.fill"; "diet" -> "leaf.fill"; "move" -> "figure.walk"
        "measure" -> "drop.fill"; "treat" -> "cross.case.fill"
        "check" -> "cross.case"; "sleep" -> "moon.fill"; else -> "checkmark.circle"
    }
    // 克制卡（暖白浅底 + 超淡阴影，无彩色描边）
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        .softShadow(RoundedCornerShape(14.dp), 0.7f)
        .background(Color.White, RoundedCornerShape(14.dp)).tap {
        item.done = !item.done
        // Unchecking clears completedOn to "", so a completion day is only kept while the task is
        // done.
        item.completedOn = if (item.done) MedSchedule.dayKey() else ""
        store.save()
    }.padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CheckCircle(item.done)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon(ic, if (item.done) TG.inkFaint else TG.sage, 12.dp)
                Text(item.title, style = tgBody(14).copy(
                    textDecoration = if (item.done) TextDecoration.LineThrough else null),
                     color = if (item.done) TG.inkSoft else TG.ink, maxLines = 2)
            }
            // An empty subtitle drops its line rather than leaving a blank gap.
            if (item.subtitle.isNotEmpty())
                Text(item.subtitle, style = tgBody(11), color = TG.inkSoft, maxLines = 1)
        }
        // A done task shows a checkmark in place of its time chip.
        if (item.done) SFIcon("checkmark", TG.sage, 13.dp)
        else Text(item.time, style = tgBody(11, Medium), color = TG.inkMed,
            modifier = Modifier.background(TG.cream, CircleShape).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}
