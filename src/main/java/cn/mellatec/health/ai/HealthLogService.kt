/*
 * Turns free-text health entries into stored records. parse sends the text and the names of active
 * medications to the "log-parse" endpoint, then builds HealthLog entries and a red flag from the
 * reply. On any failure other than cancellation, it falls back to HealthLogRules.localParse.
 * makeWorkouts and workout turn exercise entries into Workout records. checkIn matches medication
 * entries to today's untaken dose slots. Both write to the Store passed in, which defaults to
 * Store.shared.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.DoseSlot
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitnessDedup
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.HealthLogRules
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.RedFlag
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.hm
import cn.mellatec.health.data.millis
import cn.mellatec.health.data.now

import java.time.Instant
import java.time.LocalDateTime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 写入编排:条目解析、规则急症判定、运动物化、服药勾选。
// 网络能力只有 parse,失败时以 HealthLogRules.localParse 兜底。
object HealthLogService {

    // parse — 网络解析 + 规则兜底。任何失败都退到本地规则解析并标 offline。
    suspend fun parse(
        text: String,
        meds: List<Medication>,
        batch: String,
        source: String,
    ): LogParseResult {
        try {
            val r = Http.post("log-parse", buildJsonObject {
                put("text", text)
                put("now", Instant.now().toString())
                // Archived medications are left out, so the server only sees active names.
                put("meds", (meds.filter { !it.archived }.map { it.name }).toJson())
            }, 25)
            val entries = r.arr("entries").filterIsInstance<JsonObject>().map { e ->
                val dose = e.str("value_text").ifEmpty { e.strOrNull("med_name") ?: "" }
                HealthLog(
                    e.str("kind"), e.str("title"), dose, e.dbl("v1") ?: 0.0, e.dbl("v2") ?: 0.0,
                    e.str("unit"), e.str("flag").ifEmpty { "normal" },
                    rawText = text, batch = batch, source = source,
                ).also { hl ->
                    if (hl.kind == "med") hl.valueText = e.strOrNull("med_name") ?: hl.valueText
                    if (hl.kind == "diet") hl.items = e.strs("items").toMutableList()
                }
            }
            // The server's flag counts only when its level is "urgent" and its message is
            // non-empty. Otherwise the rules-based flag is used.
            val flag = r.obj("red_flag")?.let {
                if (it.str("level") == "urgent" && it.str("message").isNotEmpty())
                    RedFlag(it.str("message")) else null }
            // An empty entry list becomes one note holding the whole text, so the input is still
            // stored.
            val out = entries.ifEmpty { listOf(HealthLog("note", "备注", text, rawText = text,
                batch = batch, source = source)) }
            return LogParseResult(out, r.str("reply"), flag ?: HealthLogRules.redFlag(text, out))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            val out = HealthLogRules.localParse(text, batch, source)
            return LogParseResult(out, "已记下。网络有点慢，小真稍后再帮你细看。",
                HealthLogRules.redFlag(text, out), true)
        }
    }

    // makeWorkouts — 运动条目物化成 Workout,带近窗去重:命中已有 Workout 的不新增,
    // 返回 skipped 供上层提示。
    class WorkoutResult(val created: MutableList<Workout>, val skipped: MutableList<Pair<HealthLog, Workout>>)
    fun makeWorkouts(entries: List<HealthLog>, existing: List<Workout>,
                     db: Store = Store.shared, now: Long = now()): WorkoutResult {
        val created = ArrayList<Workout>(); val skipped = ArrayList<Pair<HealthLog, Workout>>()
        for (e in entries) {
            // Entries need at least 1 minute in v1. A value of 0.5, or NaN, is skipped.
            if (e.kind != "exercise" || !(e.v1 >= 1.0)) continue
            val kind = FitActivity.kind(e.title)
            // Matching against existing plus created means two identical entries in one batch
            // collapse into one Workout.
            val echo = FitnessDedup.match(e.title, kind, e.v1.toInt(), now, existing + created)
            if (echo != null) { skipped.add(e to echo); continue }
            created.add(workout(e, db, now))
        }
        return WorkoutResult(created, skipped)
    }

    fun workout(e: HealthLog, db: Store = Store.shared, now: Long = now()): Workout {
        // v2 of 3 or more gives hard, exactly 1.0 gives easy, and anything else gives moderate;
        // for example, 0, 2 or 2.5.
        val intensity = if (e.v2 >= 3) "hard" else if (e.v2 == 1.0) "easy" else "moderate"
        return Workout(e.title, kind = FitActivity.kind(e.title), minutes = e.v1.toInt(),
            intensity = intensity, start = now - (e.v1 * 60000).toLong(),
            source = if (e.source == "chip") "manual" else "voice").also {
                // Each Workout is added to db.workouts as it is built, including during
                // makeWorkouts.
                it.batch = e.batch; db.workouts.add(it) }
    }

    // checkIn — 服药勾选:按药名在当天未服的时间点里找 180 分钟内最近的一个记一条服药;
    // 没写药名或只说“已服”时,记下 60 分钟内的全部时间点。找不到就跳过。
    fun checkIn(entries: List<HealthLog>, meds: List<Medication>, logs: List<MedDoseLog>,
                db: Store = Store.shared, now: LocalDateTime = LocalDateTime.now()): List<MedDoseLog> {
        if (entries.none { it.kind == "med" }) return emptyList()
        val day = MedSchedule.dayKey(now.toLocalDate())
        // open holds only today's slots with no dose log yet.
        var open = MedSchedule.slots(meds, now.toLocalDate())
            .filter { MedSchedule.log(it, logs, day) == null }

        // 时间点与当前时刻相差的分钟数,时间无法解析时为 null
        fun minutes(time: String): Int? {
            val (h, mi) = hm(time) ?: return null
            // This is a same-day difference with no wrap. A 23:30 slot at 00:10 gives 1400, not
            // 40.
            return kotlin.math.abs(h * 60 + mi - (now.hour * 60 + now.minute))
        }

        val hits = ArrayList<DoseSlot>()
        for (e in entries) {
            if (e.kind != "med") continue
            val q = e.valueText
            // A name matches in either direction, or when the query contains the generic name.
            val cand = if (q.isEmpty()) emptyList() else open.filter {
                it.med.name.contains(q) || q.contains(it.med.name) ||
                    (it.med.genericName.isNotEmpty() && q.contains(it.med.genericName)) }
            if (cand.isNotEmpty()) {
                // Times that cannot be parsed count as 999, outside the window. At 9:00, slots at
                // 8:00 (60) and 12:00 (180) both qualify, and 8:00 wins.
                cand.filter { (minutes(it.time) ?: 999) <= 180 }.minByOrNull { minutes(it.time) ?: 999 }?.let { hits.add(it) }
            } else if (q.isEmpty() || q == "已服") {
                hits.addAll(open.filter { (minutes(it.time) ?: 999) <= 60 })
            }
        }
        val written = ArrayList<MedDoseLog>()
        for (s in hits) {
            // Several entries can hit the same slot. Only the first is written, keyed by
            // medication uid and time.
            if (written.any { it.medUID == s.med.uid && it.time == s.time }) continue
            val log = MedDoseLog(s.med.uid, day, s.time, now.millis()); db.doseLogs.add(log); written.add(log)
        }
        return written
    }
}
