package cn.mellatec.health.ai

import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.now
import cn.mellatec.health.ui.GeneHealthArea
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Exercise plans: asks the server for a structured plan, with a local fallback. */
object FitnessService {

    /** Ask the server to (re)plan. [request] is the user's free-text goal/
     *  constraints; [context] is a short digest of their situation built by
     *  [context()] below. */
    suspend fun generate(request: String, context: String, gentle: Boolean): FitnessPlan {
        val p = buildJsonObject {
            put("request", request); put("context", context); put("gentle", gentle)
        }
        // The plan fields below fall back to defaults when the server omits them: 150 weekly
        // minutes, 2 strength sessions, 0 steps and 30 minutes per session.
        val r = Http.post("fitness-plan", p, 90)
        val mode = r.str("mode")
        return FitnessPlan(
            mode = mode,
            title = r.str("title"),
            requestText = request,
            weeklyMinutes = r.int("weekly_minutes") ?: 150,
            strengthTimes = r.int("strength_times") ?: 2,
            dailySteps = r.int("daily_steps") ?: 0,
            sessions = r.arr("sessions").mapNotNull { it as? JsonObject }.map { s ->
                PlanSession(
                    activity = s.str("activity"),
                    kind = s.str("kind"),
                    minutes = s.int("minutes") ?: 30,
                    intensity = s.str("intensity"),
                    weekdays = s.arr("weekdays").mapNotNull { (it as? JsonPrimitive)?.intOrNull },
                    time = s.str("time"),
                    remind = mode == "daily" && s.str("time").isNotEmpty(),
                )
            },
            rationale = r.strs("rationale"),
            cautions = r.strs("cautions"),
            gentle = gentle,
        )
    }

    /** A generic starter plan for when generation can't reach the server,
     *  with a notice that it can be regenerated once the network is back. */
    fun fallback(request: String, gentle: Boolean): FitnessPlan {
        // The gentle plan is 60 minutes a week with no strength work, versus 150 minutes with 2
        // strength sessions.
        val minutes = if (gentle) 60 else 150
        val strength = if (gentle) 0 else 2
        val sessions = if (gentle)
            listOf(PlanSession(activity = "散步", minutes = 15, intensity = "easy"))
        else listOf(
            PlanSession(activity = "快走", minutes = 30),
            PlanSession(activity = "力量训练", kind = "strength", minutes = 20),
        )
        return FitnessPlan(
            title = "每周运动目标", requestText = request,
            weeklyMinutes = minutes, strengthTimes = strength,
            sessions = sessions,
            rationale = listOf("这是通用的起步计划，网络恢复后可以重新生成更贴合你的方案。"),
            cautions = listOf(if (gentle) "先咨询医生，确认可以运动后再逐步加量。"
                              else "运动中出现胸痛、头晕、明显气短请立即停止。"),
            gentle = gentle,
        )
    }

    /** Builds the short situation digest the server tailors the plan with,
     *  reusing the same inputs the app already holds (if any). */
    fun context(personal: PersonalProfile?, meds: List<Medication>, report: GeneReportData?,
                workouts: List<Workout>, steps: Int): String {
        val out = mutableListOf<String>()
        personal?.let {
            val parts = mutableListOf<String>()
            if (it.age > 0) parts.add("${it.age} 岁")
            // Any sex value other than "F" is shown as male.
            if (it.sex.isNotEmpty()) parts.add(if (it.sex == "F") "女" else "男")
            if (it.bmi > 0) parts.add("BMI ${"%.1f".format(it.bmi)}")
            // The diastolic value is printed whenever systolic is set, even if it is 0.
            if (it.bpSys > 0) parts.add("血压 ${it.bpSys}/${it.bpDia}")
            if (parts.isNotEmpty()) out.add("基本情况：${parts.joinToString("，")}")
            if (it.questionnaireDone) out.add(it.markdown())
        }
        val active = meds.filter { !it.archived }
        if (active.isNotEmpty()) out.add("正在服用：${active.joinToString("、") { it.name }}")
        // Prefer the fitness guidance track; otherwise exercise-related results from the nutrition section.
        val track = report?.guidance?.sections?.find { it.key == GeneHealthArea.fitness.id }
        if (track != null) {
            // At most 4 guidance items are included, to keep the digest short.
            out.add("基因运动相关指导：" + track.items.take(4).joinToString("；") {
                "${it.title}（${it.why}）"
            })
        } else report?.sections?.find { it.key == "nutrition" }?.let { sec ->
            val fit = sec.items?.filter {
                it.group.contains("运动") || it.name.contains("运动") ||
                it.name.contains("耐力") || it.name.contains("爆发")
            }
            // The null check covers a section whose items are null.
            if (!fit.isNullOrEmpty()) out.add("基因运动相关结果：" + fit.take(4).joinToString("；") {
                "${it.name} ${it.badge}"
            })
        }
        // Recent actual activity (last 28 days).
        val since = now() - 28L * 86_400_000
        val recent = workouts.filter { it.start >= since }
        val totalMin = recent.sumOf { it.minutes }
        // This is integer division over 4 weeks, so 130 minutes gives 32 a week.
        val weekAvg = totalMin / 4
        val kinds = if (recent.isEmpty()) "" else
            "（常做：${recent.map { it.activity }.toSet().take(4).joinToString("、")}）"
        // This line is always added, even with no workouts, giving "0 minutes, 0 times".
        out.add("近 4 周实际运动：约每周 $weekAvg 分钟，共 ${recent.size} 次$kinds")
        if (steps > 0) out.add("今天步数：$steps")
        return out.joinToString("\n")
    }
}
