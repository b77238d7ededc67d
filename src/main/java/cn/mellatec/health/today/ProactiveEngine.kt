/*
 * Picks one proactive topic for the today screen from local tasks and assessment cards. Checks run
 * in a fixed sequence, and the first match wins: evening medication, then a recheck item from a
 * card's monitor list, then an unfinished blood-pressure task, then a time-of-day greeting. Each
 * topic carries two quick replies whose Act tells the caller what to do. A per-day snooze is kept
 * in Prefs as MedSchedule.dayKey(), so isSnoozedToday becomes true after snoozeToday and stays
 * true until the day key changes.
 */
package cn.mellatec.health.today

import cn.mellatec.health.ai.AssessCard
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.TaskItem

import java.time.LocalTime

/**
 * 今日主动话题引擎 —— 用端上本地的任务与评估卡挑一个话题，
 * 按分支顺序，第一个成立的分支返回话题。
 */
object ProactiveEngine {
    /**
     * Prefs key whose value is the day key of the last snooze, compared as a plain string.
     */
    private const val snoozeKey = "tg.topic.snoozeDay"

    /**
     * hour defaults to the local clock hour (0–23) and can be passed in; for example, hour 16
     * skips the medication check entirely.
     */
    fun current(tasks: List<TaskItem>, cards: List<AssessCard>, hour: Int = LocalTime.now().hour): ProactiveTopic {
        // 1) 服药晚间提醒——晚间未勾且是药类 → 时间+动作
        if (hour >= 17) {
            // A title containing any one marker counts as medication, so "钙片 500mg" qualifies
            // through "mg" alone; the first unfinished match in list order is used.
            val med = tasks.firstOrNull { !it.done && (it.title.contains("他汀") || it.title.contains("药") || it.title.contains("mg")) }
            if (med != null) return ProactiveTopic(
                text = "${med.title}今天还没吃——记得睡前服。按时吃就好。",
                replies = listOf(
                    ProactiveTopic.Reply("已经吃了", filled = true, act = ProactiveTopic.Act.MarkDone(med.title)),
                    ProactiveTopic.Reply("提醒我", filled = false, act = ProactiveTopic.Act.Snooze),
                ),
            )
        }
        // 2) 复查 → 待办（从评估卡 monitor 取复查项）
        val recheck = cards.firstNotNullOfOrNull { c ->
            val m = c.monitor.firstOrNull { it.contains("复查") || it.contains("复测") || it.contains("月") }
            // Cards are scanned in list order, and the first card with any matching monitor entry
            // is returned paired with that entry; a bare "月" is enough to qualify.
            if (m != null) c to m else null
        }
        if (recheck != null) {
            val (c, m) = recheck
            // The pick prefers a 复查/复测 entry, else the entry that qualified the card:
            // ["低盐饮食","每月测体重"] picks "每月测体重".
            val pick = c.monitor.firstOrNull { it.contains("复查") || it.contains("复测") } ?: m
            return ProactiveTopic(
                text = "关于「${c.title}」，该安排复查了：$pick。要我帮你记进待办吗？",
                replies = listOf(
                    ProactiveTopic.Reply("好，帮我记", filled = true, act = ProactiveTopic.Act.AddFollowup("复查：${c.title} · $pick")),
                    ProactiveTopic.Reply("暂不", filled = false, act = ProactiveTopic.Act.Snooze),
                ),
            )
        }
        // 3) 监测提醒——血压任务未完成才提醒
        val bpTask = tasks.firstOrNull { !it.done && it.title.contains("血压") }
        if (bpTask != null) return ProactiveTopic(
            text = "今天还没测血压。测完顺手告诉我，记进趋势复查时带给医生看。",
            replies = listOf(
                ProactiveTopic.Reply("聊聊", filled = true, act = ProactiveTopic.Act.OpenChat),
                ProactiveTopic.Reply("待会", filled = false, act = ProactiveTopic.Act.Snooze),
            ),
        )
        // 4) 兜底：按时段问候，询问近况
        val greet = when { hour < 11 -> "早上好"; hour < 14 -> "中午好"; hour < 18 -> "下午好"; else -> "晚上好" }
        // The first card is treated as the most pressing one. Hour 17 greets with 下午好 because that
        // cutoff is 18, although the medication check already applies from 17.
        val top = cards.firstOrNull()
        return if (top != null) ProactiveTopic(
            text = "$greet。你的「${top.title}」是当前最该盯的一块，今天感觉怎么样？想聊随时说。",
            replies = listOf(
                ProactiveTopic.Reply("还不错", filled = true, act = ProactiveTopic.Act.Snooze),
                ProactiveTopic.Reply("聊聊这个", filled = false, act = ProactiveTopic.Act.OpenChat),
            ),
        ) else ProactiveTopic(
            text = "$greet。今天感觉怎么样？身体上的、最近的状态都可以跟我说。",
            replies = listOf(
                ProactiveTopic.Reply("还好", filled = true, act = ProactiveTopic.Act.Snooze),
                ProactiveTopic.Reply("说说看", filled = false, act = ProactiveTopic.Act.OpenChat),
            ),
        )
    }

    /**
     * Stores today's day key; calling it again on the same day changes nothing.
     */
    fun snoozeToday() { Prefs.setString(snoozeKey, MedSchedule.dayKey()) }
    /**
     * Compares the stored key with today's, so the snooze lapses on its own once dayKey() returns
     * a new value.
     */
    fun isSnoozedToday(): Boolean = Prefs.string(snoozeKey) == MedSchedule.dayKey()
}
