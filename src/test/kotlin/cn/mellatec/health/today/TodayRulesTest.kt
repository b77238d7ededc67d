/*
 * Pins the rules the Today and Chat jobs rest on by calling HealthLogService, ProactiveEngine,
 * TaskEngine and ChatService directly, with hand-built medicines, logs, tasks and assessment cards
 * and no UI. The medicine and topic tests pass a fixed clock or hour, so their results do not
 * depend on when they run. The task and summary tests read Store.shared afterwards to see what the
 * call left behind.
 */
package cn.mellatec.health.today

import cn.mellatec.health.Stub
import cn.mellatec.health.ai.AssessCard
import cn.mellatec.health.ai.ChatService
import cn.mellatec.health.ai.HealthLogService
import cn.mellatec.health.ai.TaskEngine
import cn.mellatec.health.data.ChatMessage
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.now
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The rules the Today and Chat jobs rest on: dose check-in, workouts, the topic, tasks, the summary threshold. */
@RunWith(RobolectricTestRunner::class)
class TodayRulesTest {

    /**
     * Builds an assessment card from JSON whose topic and title are both the given title, so tests
     * can match tasks and follow-ups on that one string; monitor defaults to an empty array.
     */
    private fun card(title: String, priority: String, act: List<String>, monitor: List<String> = emptyList()) =
        AssessCard(buildJsonObject {
            put("topic", title); put("title", title); put("priority", priority)
            put("act", JsonArray(act.map { JsonPrimitive(it) }))
            put("monitor", JsonArray(monitor.map { JsonPrimitive(it) }))
        })

    @Test
    fun checkInTicksTheNamedDoseNearNowOrEveryDoseDueWithinAnHour() {
        // 08:30 puts the statin's 08:00 dose and the metformin's 09:00 dose each 30 minutes away,
        // while the 20:00 and 21:00 doses are hours off.
        val now = LocalDate.now().atTime(8, 30)
        val statin = Medication(name = "阿托伐他汀钙片", timesRaw = mutableListOf("08:00", "20:00"))
        val metformin = Medication(name = "二甲双胍", timesRaw = mutableListOf("09:00"))
        val evening = Medication(name = "氨氯地平", timesRaw = mutableListOf("21:00"))
        val meds = listOf(statin, metformin, evening)
        // Turns each spoken phrase into a "med" log and reduces the result to (medicine uid, dose
        // time) pairs for comparison.
        fun ticked(vararg said: String, logs: List<MedDoseLog> = emptyList()) =
            HealthLogService.checkIn(said.map { HealthLog("med", "服药", it) }, meds, logs, now = now).map { it.medUID to it.time }

        // Naming the statin twice still yields a single tick, for its 08:00 dose only.
        assertEquals(listOf(statin.uid to "08:00"), ticked("阿托伐他汀钙片", "阿托伐他汀钙片"))
        // A phrase naming no medicine ticks every dose within the hour: 08:00 and 09:00, but not
        // 21:00.
        assertEquals(listOf(statin.uid to "08:00", metformin.uid to "09:00"), ticked("已服"))
        // A named medicine whose near dose is taken: its 20:00 dose is too far off to tick.
        assertEquals(emptyList<Any>(), ticked("阿托伐他汀钙片", logs = listOf(MedDoseLog(statin.uid, MedSchedule.dayKey(now.toLocalDate()), "08:00"))))
        // Amlodipine's only dose is at 21:00, 12.5 hours from 08:30, so naming it ticks nothing.
        assertEquals(emptyList<Any>(), ticked("氨氯地平"))
        // A log whose kind is not "med" ticks nothing.
        assertEquals(emptyList<Any>(), HealthLogService.checkIn(listOf(HealthLog("bp", "血压")), meds, emptyList(), now = now))
    }

    @Test
    fun aWorkoutLikeOneAlreadyRecordedTodayIsHeldBack() {
        val at = now()
        val walked = Workout("快走", FitActivity.kind("快走"), 30, start = at)
        fun ex(title: String, minutes: Double) = HealthLog("exercise", title, "", minutes, 2.0)
        // The walk of 30 minutes is already recorded; the exercise logs hold a like activity, a
        // duplicate pair and a half-minute run.
        val made = HealthLogService.makeWorkouts(listOf(ex("散步", 35.0), ex("游泳", 40.0), ex("游泳", 40.0), ex("跑步", 0.5)), listOf(walked), now = at)
        assertEquals(listOf("游泳" to "moderate"), made.created.map { it.activity to it.intensity })
        // The second swim is held back against the first one created, and the 0.5-minute run shows
        // up in neither list.
        assertEquals(listOf("散步" to "快走", "游泳" to "游泳"), made.skipped.map { it.first.title to it.second.activity })
    }

    @Test
    fun topicTakesTheFirstBranchThatHolds() {
        val statin = TaskItem("阿托伐他汀 20mg")
        val bp = TaskItem("早晚测血压")
        val lipid = card("血脂管理", "orange", emptyList(), listOf("低脂饮食", "3 个月后复查血脂"))
        // At hour 20 the undone medicine task wins over the card, and its first reply marks that
        // task done.
        val evening = ProactiveEngine.current(listOf(statin, bp), listOf(lipid), hour = 20)
        assertTrue(evening.text.startsWith("阿托伐他汀 20mg今天还没吃"))
        assertEquals("阿托伐他汀 20mg", (evening.replies[0].act as ProactiveTopic.Act.MarkDone).title)
        // In the morning the medicine waits; the card's recheck comes first.
        val recheck = ProactiveEngine.current(listOf(statin, bp), listOf(lipid), hour = 9)
        assertEquals("复查：血脂管理 · 3 个月后复查血脂", (recheck.replies[0].act as ProactiveTopic.Act.AddFollowup).title)
        // A card that only a monthly entry qualifies offers that entry.
        val weight = ProactiveEngine.current(emptyList(), listOf(card("体重管理", "orange", emptyList(), listOf("低盐饮食", "每月测体重"))), hour = 9)
        assertEquals("复查：体重管理 · 每月测体重", (weight.replies[0].act as ProactiveTopic.Act.AddFollowup).title)
        // With no card, an undone blood-pressure task at hour 9 gives the measuring prompt.
        assertTrue(ProactiveEngine.current(listOf(bp), emptyList(), hour = 9).text.startsWith("今天还没测血压"))
        bp.done = true
        // Once the task is done, a card with no acts or monitor entries yields the midday greeting
        // naming the card.
        assertTrue(ProactiveEngine.current(listOf(bp), listOf(card("血压管理", "orange", emptyList())), hour = 13).text.startsWith("中午好。你的「血压管理」"))
    }

    @Test
    fun assessmentActsBecomeTasksAndStaleSystemTasksGo() {
        val specs = TaskEngine.specs(listOf(
            card("血压管理", "orange", listOf("口服降压药（遵医嘱）", "每周 150 分钟快走", "复查血压")),
            card("体重", "green", listOf("晚饭七分饱")),
            card("血脂管理", "amber", listOf("复查血压（3个月）", "a", "少吃油炸", "早睡", "胃镜检查", "戒烟", "多吃蔬菜")),
        ))
        // The expected titles drop the bracketed suffix, the one-letter act and the duplicate
        // recheck, and stop at six, leaving out the last two acts.
        assertEquals(listOf("口服降压药", "每周 150 分钟快走", "复查血压", "少吃油炸", "早睡", "胃镜检查"), specs.map { it.title })
        assertEquals(listOf("med", "move", "measure", "diet", "sleep", "measure"), specs.map { it.kind })
        // Only the measuring specs are not recurring.
        assertEquals(listOf(true, true, false, true, true, false), specs.map { it.recurring })

        val db = Store.shared
        val mine = TaskItem("每天喝水 2 升")
        val stale = TaskItem("旧的系统任务", sourceTopic = "old")
        // Shares its title with an act of the new card, so sync keeps this task and rewrites its
        // fields rather than adding another.
        val kept = TaskItem("复查血压", subtitle = "来自：旧卡", sourceTopic = "bp", recurring = true)
        db.tasks.addAll(listOf(mine, stale, kept))
        TaskEngine.sync(listOf(card("血压管理", "orange", listOf("复查血压", "每天盐不超过 5 克"))), db)
        // The user's task with no source topic stays, the stale system task goes, and the new act
        // is appended after the kept tasks.
        assertEquals(listOf("每天喝水 2 升", "复查血压", "每天盐不超过 5 克"), db.tasks.map { it.title })
        assertEquals(listOf("来自：血压管理", false, "尽快安排"), listOf(kept.subtitle, kept.recurring, kept.time))
        // The same acts from a card under a new title change the tasks, which counts as a change.
        assertTrue(TaskEngine.sync(listOf(card("高血压管理", "orange", listOf("复查血压", "每天盐不超过 5 克"))), db))
        assertEquals("来自：高血压管理", kept.subtitle)
    }

    @Test
    fun summaryWaitsForMoreThanTwentyTurnsWithText() {
        Stub.point()
        // Gives 21 messages, orders 0 to 20, with the last one empty, so only 20 carry text.
        val turns = (0..20).map { ChatMessage("user", if (it == 20) "" else "第 $it 句", order = it) }
        runBlocking { ChatService.maybeSummarize(turns) }
        // -1 shows that no summary was recorded, since twenty turns with text are not more than
        // twenty.
        assertEquals(-1, Store.shared.healthProfiles.single().chatSummaryUpToOrder)
    }
}
