/*
 * Flags workouts that duplicate a HealthKit workout: similar() compares names and kinds, match()
 * adds same-day and duration-ratio checks, and absorb() writes the HealthKit uid into duplicateOf
 * on each matching non-HealthKit record.
 */
package cn.mellatec.health.data

object FitnessDedup {
    /// 活动名相似判定：精确相等/互含/同义词组，或同属力量/柔韧大类也算同一类（有氧大类不算）。
    fun similar(a: String, ka: String, b: String, kb: String): Boolean {
        if (a == b) return true
        if (a.isNotEmpty() && b.isNotEmpty() && (a.contains(b) || b.contains(a))) return true
        val groups = listOf(listOf("走", "散步"), listOf("跑"), listOf("球"))
        for (g in groups) if (g.any { a.contains(it) } && g.any { b.contains(it) }) return true
        return ka == kb && ka != "cardio"   // 同是力量/柔韧大类也算
    }

    /// 第一个与给定运动对得上的已有记录（同一天、活动相似、时长在对方的 0.6–1.6 倍之间）。
    fun match(
        activity: String, kind: String, minutes: Int, on: Long,
        workouts: List<Workout>, excluding: String = ""
    ): Workout? = workouts.firstOrNull { w ->
        w.uid != excluding  // 排除指定的那条记录
            && w.duplicateOf.isEmpty()
            && sameDay(w.start, on)
            && similar(activity, kind, w.activity, w.kind)
            && minutes >= w.minutes * 0.6 && minutes <= maxOf(1, w.minutes) * 1.6
    }

    /// 拿一条 HealthKit 运动逐条与非 HealthKit 记录对账，把能对上的记录标成它的重复项。
    fun absorb(hk: Workout, workouts: List<Workout>) {
        for (w in workouts) {
            if (w.source == "healthkit") continue
            if (w.duplicateOf.isNotEmpty()) continue
            // The record is passed as the candidate and hk as the baseline, so the record's
            // minutes must lie within 0.6–1.6 times hk's; e.g. a 30-minute hk accepts 18 to 48.
            if (match(w.activity, w.kind, w.minutes, w.start, listOf(hk)) != null) w.duplicateOf = hk.uid
        }
    }
}
