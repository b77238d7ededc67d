/*
 * Imports exercise sessions and today's step total from Health Connect into the app's store and
 * into Compose-observable state. The UI's permission result goes to onPermissionResult, which
 * calls sync. sync checks availability and the syncing flag, reads the granted permissions, and
 * then runs each read its permissions allow. Session types are turned into a name and an intensity
 * by name and intensity. The asked flag is mirrored in Prefs under one key, so the first-time
 * check survives restarts. connect and sdkStatus must be swapped before client is first read.
 */
package cn.mellatec.health.ai

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitnessDedup
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.zone
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * 从 Android Health Connect 只读同步运动记录和今日步数。
 * 权限由用户在系统弹窗里授予，没有 Health Connect 就不可用。
 */
object HealthSync {
    /**
     * Read on each access, so every permission or client call uses the current application
     * instance.
     */
    private val ctx get() = TGApplication.instance
    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    // 宿主可换：默认是系统的 Health Connect；没有它的宿主（如 Robolectric）交进自己的客户端与状态
    internal var connect: () -> HealthConnectClient = { HealthConnectClient.getOrCreate(ctx) }
    internal var sdkStatus: () -> Int = { HealthConnectClient.getSdkStatus(ctx) }

    /**
     * Built on first use from whatever connect holds at that moment; reassigning connect
     * afterwards has no effect.
     */
    private val client: HealthConnectClient by lazy { connect() }

    /**
     * sdkStatus is called on every read, so availability can change between calls.
     */
    val available: Boolean
        get() = !unsupported &&
            sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    var stepsToday by mutableIntStateOf(0); private set
    var syncing by mutableStateOf(false); private set
    var unsupported by mutableStateOf(false); private set
    /**
     * Loaded from Prefs once, when the object is initialised; later writes update both the field
     * and Prefs together.
     */
    var asked by mutableStateOf(Prefs.bool("tg.health.asked"))

    /** 用户在系统弹窗里点完授权后的回调。 */
    suspend fun onPermissionResult(granted: Set<String>) {
        asked = true; Prefs.setBool("tg.health.asked", true)
        // An empty grant set counts as asked but skips syncing.
        if (granted.isNotEmpty()) sync()
    }

    /**
     * 已授权就同步；从未询问过这台机器就什么也不做（由界面弹系统授权框）。
     */
    suspend fun sync(db: Store = Store.shared) {
        // Re-entry guard: a second call while one is running returns at once rather than importing
        // the same sessions twice.
        if (!available || syncing) return
        syncing = true
        try {
            val granted = client.permissionController.getGrantedPermissions()
            // Asked-state rule: never asked and nothing granted leaves everything untouched;
            // granted from outside the app marks it asked and continues.
            if (!asked) {
                if (granted.isEmpty()) return    // 没授权过又没发起过请求，不弹框
                asked = true; Prefs.setBool("tg.health.asked", true)
            }
            val since = Instant.now().minus(Duration.ofDays(28))   // 拉取最近 28 天的运动记录
            if (HealthPermission.getReadPermission(ExerciseSessionRecord::class) in granted) {
                val filter = TimeRangeFilter.between(since, Instant.now())
                // Only the first response page, holding at most 200 sessions, is processed.
                val resp = client.readRecords(
                    ReadRecordsRequest(ExerciseSessionRecord::class, filter, pageSize = 200)
                )
                // Snapshot taken before the loop; sessions added below are not in it or in known.
                var existing = db.workouts.toList()
                val known = existing.map { it.externalID }.filter { it.isNotEmpty() }.toSet()
                for (rec in resp.records) {
                    val ext = rec.metadata.id
                    // A session whose Health Connect id is already stored as an externalID is
                    // skipped, so repeated syncs do not duplicate it.
                    if (ext in known) continue
                    val name = name(rec.exerciseType)
                    // toMinutes truncates, so a 4 min 59 s session gives 4 and is dropped by the
                    // check below.
                    val minutes = Duration.between(rec.startTime, rec.endTime).toMinutes().toInt()
                    val w = Workout(
                        name, FitActivity.kind(name), minutes, intensity(rec.exerciseType),
                        rec.startTime.toEpochMilli(), source = "healthkit",
                    )
                    w.externalID = ext
                    if (w.minutes < 5) continue        // 短于 5 分钟的片段不入库
                    db.workouts.add(w)
                    // 入库时即时与已有记录去重
                    FitnessDedup.absorb(w, existing)
                }
                // Saves once after the loop, even when nothing was added.
                db.save()
            }
            // 今日步数只在有授权时才读
            if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
                // The window runs from local midnight in zone until now; at 15:00 it covers the
                // last 15 hours.
                val startToday = LocalDate.now()
                    .atStartOfDay(zone).toInstant()
                val agg = client.aggregate(
                    AggregateRequest(setOf(StepsRecord.COUNT_TOTAL),
                        TimeRangeFilter.between(startToday, Instant.now()))
                )
                // A missing aggregate value becomes 0 steps.
                stepsToday = (agg[StepsRecord.COUNT_TOTAL] ?: 0L).toInt()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged by the general
            // handler below.
            throw e
        } catch (e: Exception) {
            Log.w("HealthSync", e.toString())
        } finally {
            // Also runs on the early return above, so syncing never stays true.
            syncing = false
        }
    }

    // t 为 ExerciseSessionRecord 的运动类型编号
    fun name(t: Int): String = when (t) {
        2 -> "羽毛球"
        5 -> "篮球"
        8, 9 -> "骑车"
        13, 70, 81 -> "力量训练"
        16 -> "舞蹈"
        25 -> "椭圆机"
        36 -> "高强度间歇"
        37 -> "徒步"
        44 -> "太极"
        48 -> "普拉提"
        53, 54 -> "划船"
        56, 57 -> "跑步"
        64 -> "足球"
        68, 69 -> "爬楼梯"
        71 -> "拉伸"
        73, 74 -> "游泳"
        75 -> "乒乓球"
        76 -> "网球"
        79 -> "快走"
        83 -> "瑜伽"
        else -> "运动"
    }

    /**
     * Codes not listed here map to "moderate", just as unknown codes in name map to "运动".
     */
    fun intensity(t: Int): String = when (t) {
        5, 36, 56, 64 -> "hard"
        44, 71, 83 -> "easy"
        else -> "moderate"
    }
}
