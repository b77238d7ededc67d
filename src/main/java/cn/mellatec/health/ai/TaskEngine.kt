/*
 * Turns assessment cards into at most six task specs and reconciles them with the stored task
 * list. specs skips green cards, strips bracketed suffixes from each action, removes duplicates by
 * a normalized key and picks a kind by keyword. sync matches stored tasks that have a sourceTopic
 * to the new specs by that key: it removes unmatched tasks, updates matched ones in place and
 * appends new ones after the user's tasks. It saves only when something changed. dailyReset clears
 * the done flag on recurring tasks once per day key.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.TaskItem

/**
 * 任务引擎。
 *   - 从评估卡片的调理方向(AssessCard.act)按关键词归类生成系统任务
 *   - 同步:新增 / 更新 / 撤销(不再出现在评估中的系统任务被移除)
 *   - 用户手动添加的任务(sourceTopic 空)不会被自动移除或覆盖
 */
object TaskEngine {

    /** 由评估生成的任务描述 */
    class Spec(
        val title: String,
        val subtitle: String,
        val kind: String,
        val recurring: Boolean,
        val notifyHour: Int,
        val sourceTopic: String,
    )

    private fun has(s: String, list: List<String>) = list.any { s.contains(it) }

    /** 按关键词归类:(kind, 是否每日循环, 提醒小时;-1 为不提醒) */
    private fun classify(t: String): Triple<String, Boolean, Int> {
        // Groups are tested in this order and the first hit wins, so "服用他汀治疗" becomes med, not
        // treat.
        if (has(t, listOf("他汀", "服用", "用药", "mg", "补充", "维生素", "叶酸", "服药", "口服", "片")))
            return Triple("med", true, 22)
        if (has(t, listOf("根除", "清除", "杀菌", "接种", "疫苗", "手术", "切除",
                "活检", "治疗", "疗程", "幽门螺杆菌", "HP", "就诊", "门诊", "转诊")))
            return Triple("treat", false, -1)
        if (has(t, listOf("复查", "复测", "随访", "监测", "胃镜", "肠镜", "结肠镜",
                "超声", "造影", "检查", "筛查", "化验", "抽血", "复诊")))
            return Triple("measure", false, -1)
        if (has(t, listOf("快走", "有氧", "运动", "锻炼", "步行", "步数", "拉伸", "力量")))
            return Triple("move", true, 18)
        if (has(t, listOf("睡", "作息", "压力", "放松", "冥想", "早睡")))
            return Triple("sleep", true, 22)
        if (has(t, listOf("限酒", "戒酒", "饮酒", "戒烟", "吸烟", "饮食", "少吃",
                "低脂", "低盐", "低糖", "控糖", "控制", "减少", "摄入", "膳食", "纤维", "蔬菜")))
            return Triple("diet", true, -1)
        // Anything that matches no keyword becomes a recurring habit with no reminder.
        return Triple("habit", true, -1)
    }

    /** "复查(...)" -> "复查";"（" 与 "(" 都在开括号处截断 */
    private fun cleanTitle(s: String): String {
        var r = s
        // The full-width bracket is cut first, then the ASCII one, so "复查（3个月）" gives "复查".
        var i = r.indexOf("（"); if (i >= 0) r = r.substring(0, i)
        i = r.indexOf("("); if (i >= 0) r = r.substring(0, i)
        return r.trim()
    }

    /**
     * The key ignores spaces and case, so "HP 复查" and "hp复查" count as one task.
     */
    private fun normKey(s: String): String =
        cleanTitle(s).replace(" ", "").lowercase()

    fun specs(cards: List<AssessCard>): List<Spec> {
        val outList = mutableListOf<Spec>()
        val seen = mutableSetOf<String>()
        for (c in cards) {
            if (c.priority == "green") continue
            for (a in c.act) {
                val t = cleanTitle(a)
                // Titles shorter than two characters are dropped, and seen.add returns false for a
                // repeated key, so the first card's wording is kept.
                if (t.length < 2 || !seen.add(normKey(t))) continue
                // The raw text is classified, so keywords inside the stripped brackets still
                // decide the kind.
                val (kind, recurring, hr) = classify(a)
                outList.add(Spec(t, "来自：${c.title}", kind, recurring, hr, c.topic))
                // Returns once six specs are collected, so later cards get no tasks.
                if (outList.size >= 6) return outList
            }
        }
        return outList
    }

    /** 把最新评估写入系统(新增/更新/撤销)。返回是否落盘 */
    fun sync(cards: List<AssessCard>, db: Store = Store.shared): Boolean {
        val new = specs(cards)
        val newKeys = new.map { normKey(it.title) }.toSet()
        var changed = false

        val existingSys = db.tasks.filter { it.sourceTopic.isNotEmpty() }
            .associateBy { normKey(it.title) }
        // Removal runs before counting user tasks, so the counts below see the trimmed list.
        for ((k, old) in existingSys) {
            if (k !in newKeys) { db.tasks.remove(old); changed = true }
        }
        // New tasks are ordered after the user tasks, e.g. with 3 user tasks the spec at index 2
        // gets order 5.
        val userCount = db.tasks.count { it.sourceTopic.isEmpty() }
        new.forEachIndexed { i, s ->
            val old = existingSys[normKey(s.title)]
            if (old != null && db.tasks.contains(old)) {
                // The changed flag is set only when a field differs, so syncing an unchanged
                // assessment does not save.
                if (old.subtitle != s.subtitle || old.kind != s.kind || old.recurring != s.recurring || old.notifyHour != s.notifyHour ||
                    old.sourceTopic != s.sourceTopic || old.time != displayTime(s)) changed = true
                old.subtitle = s.subtitle
                old.kind = s.kind
                old.recurring = s.recurring
                old.notifyHour = s.notifyHour
                old.sourceTopic = s.sourceTopic
                old.time = displayTime(s)
            } else {
                db.tasks.add(TaskItem(s.title, displayTime(s), subtitle = s.subtitle,
                    order = userCount + i, kind = s.kind,
                    sourceTopic = s.sourceTopic, recurring = s.recurring,
                    notifyHour = s.notifyHour))
                changed = true
            }
        }
        if (changed) db.save()
        return changed
    }

    /**
     * Hour 22 gives "提醒 22:00", while -1 gives "每天" for recurring tasks and "尽快安排" otherwise.
     */
    private fun displayTime(s: Spec): String =
        if (s.notifyHour >= 0) "提醒 %02d:%02d".format(s.notifyHour, 0)
        else if (s.recurring) "每天" else "尽快安排"

    /** 跨天把循环项重置(打卡清零) */
    fun dailyReset(tasks: MutableList<TaskItem>) {
        val today = MedSchedule.dayKey()
        for (t in tasks) {
            // Tasks that are not recurring, or were already reset under today's key, are skipped.
            // The list is not saved here.
            if (!t.recurring || t.lastResetDay == today) continue
            if (t.done) t.done = false
            t.lastResetDay = today
        }
    }
}
