/*
 * Holds one person's questionnaire answers and turns them into three outputs: a Chinese markdown
 * summary, a compact JSON context, and per-key profile fields kept in a Store. Each output reads
 * the raw properties and the derived figures from a ProfileScores built from this object, which
 * the caller should read once per pass. A typical flow is to edit the properties, then call
 * markdown, publishContext or projectToFields. projectToFields both changes and saves the Store.
 * The companion fetchOrCreate is the entry point that finds or makes the single profile kept in
 * Store.personals.
 */
package cn.mellatec.health.data

import java.time.LocalDate
import kotlin.math.max
import kotlin.math.pow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 个人健康档案。问卷原始事实 → 派生 [scores] → markdown 投影 + 上下文字典。 */
@Serializable
class PersonalProfile(
    var displayName: String = "",
    var confirmedReportName: String = "",
    var sex: String = "",                       // M / F
    var birthYear: Int = 0,
    var heightCm: Double = 0.0,
    var weightKg: Double = 0.0,
    var waistCm: Double = 0.0,
    var bpSys: Int = 0,
    var bpDia: Int = 0,
    var conditions: List<String> = emptyList(),
    var cancerSite: String = "",
    var medications: List<String> = emptyList(),
    var allergies: List<String> = emptyList(),
    var familyHistory: List<String> = emptyList(),
    var familyCancerSite: String = "",
    var smokingStatus: String = "",
    var smokingPerDay: String = "",
    var smokingYears: Int = 0,
    var smokingQuitYears: Int = 0,
    var smokingFirstCig: String = "",
    var alcoholFreq: String = "",
    var alcoholPerOccasion: String = "",
    var alcoholBinge: String = "",
    var alcoholTypes: List<String> = emptyList(),
    var activityDays: Int = 0,
    var activityMinutes: String = "",
    var activityTypes: List<String> = emptyList(),
    var sittingHours: String = "",
    var dietPattern: String = "",
    var dietFlags: List<String> = emptyList(),
    var vegFruitDaily: Boolean = false,
    var eatOutPerWeek: String = "",
    var lateNightEating: Boolean = false,
    var sleepHours: String = "",
    var sleepQuality: String = "",
    var lateNightsPerWeek: Int = 0,
    var shiftWork: Boolean = false,
    var occupationalExposure: List<String> = emptyList(),
    var goals: List<String> = emptyList(),
    var adherenceStyle: String = "",
    var avoid: List<String> = emptyList(),
    var alreadyDoing: String = "",
    var menstrual: String = "",
    var pregnantOrNursing: Boolean = false,
    var menopause: String = "",
    var gynHistory: List<String> = emptyList(),
    var questionnaireDone: Boolean = false,
    var womenDone: Boolean = false,
    var updatedAt: Long = DISTANT_PAST,     // 毫秒时间戳，默认 0001-01-01T00:00:00Z
    var id: String = uuid(),
) {
    // 派生指标。
    val scores: ProfileScores get() = ProfileScores(this)

    // Whole calendar years only, from the current year minus birthYear; a birthYear later than the
    // current year clamps to 0 through max, and an unset birthYear of 0 also gives 0. Callers
    // treat 0 as "unknown" throughout.
    val age: Int get() = if (birthYear > 0) max(0, LocalDate.now().year - birthYear) else 0
    // Height is converted to metres before squaring, so 70 kg at 175 cm gives 70 / 1.75² = 70 /
    // 3.0625 ≈ 22.9. Either input at 0 yields 0.0, the "unknown" marker. markdown and contextDict
    // print s.bmi from ProfileScores, not this property.
    val bmi: Double get() = if (heightCm > 0 && weightKg > 0) weightKg / (heightCm / 100).pow(2) else 0.0

    /** 投影成 markdown；档案为空时返回 ""。 */
    fun markdown(): String {
        // scores builds a fresh ProfileScores on every access, so it is read once here and reused
        // for every derived figure in the method.
        val s = scores
        // The list starts with the heading alone, and each section appends one "- " line only when
        // its answer is present. The size check at the end depends on this.
        val l = mutableListOf("## 关于用户（结构化画像 · 问卷）")

        val basics = mutableListOf<String>()
        // Any non-empty sex other than "F" is rendered as 男 here. projectToFields instead maps
        // only "M" to 男 and leaves other values blank.
        if (sex.isNotEmpty()) basics += (if (sex == "F") "女" else "男")
        if (age > 0) basics += "${age}岁"
        if (heightCm > 0) basics += "${heightCm.toInt()}cm"
        if (weightKg > 0) basics += "${weightKg.toInt()}kg"
        if (s.bmi > 0) basics += "BMI %.1f（%s）".format(s.bmi, s.bmiLevel)
        if (waistCm > 0) basics += "腰围 ${waistCm.toInt()}cm（${s.waistRisk}）"
        if (bpSys > 0) basics += "血压 $bpSys/$bpDia"
        if (basics.isNotEmpty()) l += "- 基本：" + basics.joinToString(" · ")

        if (conditions.isNotEmpty()) l += "- 现患：" + ProfileLabels.zh(conditions, ProfileLabels.conditions) +
                (if (cancerSite.isEmpty()) "" else "（$cancerSite）")
        if (medications.isNotEmpty()) l += "- 在服：" + ProfileLabels.zh(medications, ProfileLabels.medications)
        if (allergies.isNotEmpty()) l += "- 药物过敏：" + ProfileLabels.zh(allergies, ProfileLabels.allergies)
        if (familyHistory.isNotEmpty()) l += "- 家族史：" + ProfileLabels.zh(familyHistory, ProfileLabels.family) +
                (if (familyCancerSite.isEmpty()) "" else "（$familyCancerSite）")

        // Extra detail depends on the status code. "current" adds the daily amount, years and
        // pack-years. "former" adds the quit years. Any other status prints only its label.
        if (smokingStatus.isNotEmpty()) {
            var s1 = ProfileLabels.zh(smokingStatus, ProfileLabels.smokingStatus)
            if (smokingStatus == "current") {
                // Pack-years are shown rounded to whole numbers with %.0f, and only when
                // ProfileScores reports a positive value.
                val py = if (s.packYears > 0) "（%.0f 包年）".format(s.packYears) else ""
                s1 += " " + ProfileLabels.zh(smokingPerDay, ProfileLabels.smokingPerDay) + "，" + smokingYears + "年$py"
            }
            if (smokingStatus == "former") s1 += "（戒 $smokingQuitYears 年）"
            l += "- 吸烟：$s1"
        }
        if (alcoholFreq.isNotEmpty()) {
            var s1 = ProfileLabels.zh(alcoholFreq, ProfileLabels.alcoholFreq)
            // For "never", the per-occasion amount and the AUDIT-C score are left out. Any other
            // frequency prints both, plus a positive-screen note when auditPositive is set.
            if (alcoholFreq != "never") {
                s1 += "，每次 " + ProfileLabels.zh(alcoholPerOccasion, ProfileLabels.alcoholPer) +
                    "，AUDIT-C ${s.auditC} 分" + (if (s.auditPositive) "（阳性，饮酒偏多）" else "")
            }
            l += "- 饮酒：$s1"
        }
        // The activity line appears if either the minutes answer or a day count is given. The
        // matching projected field in projectToFields requires activityMinutes to be non-empty.
        if (activityMinutes.isNotEmpty() || activityDays > 0) {
            l += "- 运动：中高强度 $activityDays 天/周 × " + ProfileLabels.zh(activityMinutes, ProfileLabels.activityMinutes) +
                "（≈${s.metMinutes} MET-min/周）" +
                (if (activityTypes.isEmpty()) "" else "，" + ProfileLabels.zh(activityTypes, ProfileLabels.activityTypes)) +
                (if (sittingHours.isEmpty()) "" else "；久坐 " + ProfileLabels.zh(sittingHours, ProfileLabels.sitting) + "/天")
        }
        if (dietPattern.isNotEmpty()) {
            val sb = StringBuilder(ProfileLabels.zh(dietPattern, ProfileLabels.dietPattern))
            if (dietFlags.isNotEmpty()) sb.append("，口味").append(ProfileLabels.zh(dietFlags, ProfileLabels.dietFlags))
            // Once a diet pattern exists, the fruit-and-vegetable remark always appears. A false
            // vegFruitDaily is stated as 蔬果不足 rather than omitted.
            sb.append(if (vegFruitDaily) "，每天有蔬果" else "，蔬果不足")
            if (eatOutPerWeek.isNotEmpty()) sb.append("，外食 ").append(ProfileLabels.zh(eatOutPerWeek, ProfileLabels.eatOut))
            if (lateNightEating) sb.append("，常吃夜宵")
            l += "- 饮食：$sb"
        }
        if (sleepHours.isNotEmpty()) {
            l += "- 睡眠：" + ProfileLabels.zh(sleepHours, ProfileLabels.sleepHours) + "，质量" +
                ProfileLabels.zh(sleepQuality, ProfileLabels.sleepQuality) +
                (if (lateNightsPerWeek > 0) "，每周熬夜 $lateNightsPerWeek 天" else "") +
                (if (shiftWork) "，倒班" else "")
        }
        if (occupationalExposure.isNotEmpty()) l += "- 职业暴露：" + ProfileLabels.zh(occupationalExposure, ProfileLabels.exposure)
        // Women's items are shown only when sex is "F" and the women's section is marked done.
        // Answers left over from an earlier sex or section state are not printed.
        if (sex == "F" && womenDone) {
            val w = mutableListOf<String>()
            if (menstrual.isNotEmpty()) w += "月经" + ProfileLabels.zh(menstrual, ProfileLabels.menstrual)
            if (pregnantOrNursing) w += "孕期/哺乳期"
            if (menopause.isNotEmpty()) w += ProfileLabels.zh(menopause, ProfileLabels.menopause)
            if (gynHistory.isNotEmpty()) w += ProfileLabels.zh(gynHistory, ProfileLabels.gyn)
            if (w.isNotEmpty()) l += "- 女性健康：" + w.joinToString("，")
        }
        // A FINDRISC score of 0 is treated as not computed and suppresses the line.
        if (s.findrisc > 0) l += "- 糖尿病风险 FINDRISC：${s.findrisc} 分（${s.findriscLevel}）"
        if (goals.isNotEmpty()) l += "- 目标：" + ProfileLabels.zh(goals, ProfileLabels.goals)
        if (adherenceStyle.isNotEmpty()) l += "- 执行风格：" + ProfileLabels.zh(adherenceStyle, ProfileLabels.adherence)
        // The avoid list is printed in bold with an instruction that advice must steer clear of
        // it. Readers of this text are expected to honour it.
        if (avoid.isNotEmpty()) l += "- **不接受**：" + ProfileLabels.zh(avoid, ProfileLabels.avoid) + "（给建议时必须避开）"
        if (alreadyDoing.isNotEmpty()) l += "- 已在做：$alreadyDoing"

        // If only the heading was added, the profile counts as empty and "" is returned, matching
        // the doc comment.
        return if (l.size > 1) l.joinToString("\n") else ""
    }

    /** 精简上下文（原始值 + 派生分）。 */
    fun contextDict(): JsonObject {
        val s = scores
        // Keys are snake_case and most values are the raw answer codes, not the Chinese labels
        // used in markdown. Derived figures come from the same single ProfileScores instance.
        // Numeric zeros and empty strings are written as-is rather than omitted.
        return buildJsonObject {
            put("sex", sex)
            put("age", age)
            put("bmi", s.bmi)
            put("bmi_level", s.bmiLevel)
            put("waist_cm", waistCm)
            put("waist_risk", s.waistRisk)
            put("conditions", JsonArray(conditions.map { JsonPrimitive(it) }))
            put("medications", JsonArray(medications.map { JsonPrimitive(it) }))
            put("family_history", JsonArray(familyHistory.map { JsonPrimitive(it) }))
            putJsonObject("smoking") {
                put("status", smokingStatus); put("per_day", smokingPerDay)
                put("years", smokingYears); put("pack_years", s.packYears)
            }
            putJsonObject("alcohol") {
                put("freq", alcoholFreq); put("audit_c", s.auditC); put("positive", s.auditPositive)
            }
            putJsonObject("activity") {
                put("days", activityDays); put("minutes", activityMinutes)
                put("met_min", s.metMinutes); put("sitting", sittingHours)
            }
            putJsonObject("diet") {
                put("pattern", dietPattern); put("flags", JsonArray(dietFlags.map { JsonPrimitive(it) }))
                put("veg_fruit_daily", vegFruitDaily); put("eat_out", eatOutPerWeek); put("late_night", lateNightEating)
            }
            putJsonObject("sleep") {
                put("hours", sleepHours); put("quality", sleepQuality)
                put("late_nights", lateNightsPerWeek); put("shift_work", shiftWork)
            }
            putJsonObject("findrisc") { put("score", s.findrisc); put("level", s.findriscLevel) }
            put("goals", JsonArray(goals.map { JsonPrimitive(it) }))
            put("avoid", JsonArray(avoid.map { JsonPrimitive(it) }))
            put("adherence", adherenceStyle)
        }
    }

    /** 把上下文字典写进 Prefs。 */
    fun publishContext() {
        // Stores the JSON text of contextDict under a fixed key, replacing whatever was there. It
        // must be called again after edits, because nothing here refreshes it automatically.
        Prefs.setString("tg.profile.ctx", contextDict().toString())
    }

    // ----- 投影到个人基本信息字段 -----
    fun projectToFields(db: Store) {
        // f is the Store's field list. Each call below looks up its key in it, and projectedField
        // may add to or remove from db.profileFields as it goes.
        val f = db.profileFields
        val s = scores
        // The tabKey letter becomes the field's category. Keys A to F group basics, conditions,
        // family, lifestyle, goals and preferences. An empty content string removes any existing
        // field with that key.
        projectedField(fields = f, db = db, key = "性别", tabKey = "A", content = if (sex == "F") "女" else if (sex == "M") "男" else "")
        projectedField(fields = f, db = db, key = "年龄", tabKey = "A", content = if (age > 0) "${age}岁" else "")
        projectedField(fields = f, db = db, key = "身高", tabKey = "A", content = if (heightCm > 0) "${heightCm.toInt()}cm" else "")
        projectedField(fields = f, db = db, key = "体重", tabKey = "A", content = if (weightKg > 0) "${weightKg.toInt()}kg" else "")
        projectedField(fields = f, db = db, key = "BMI", tabKey = "A", content = if (s.bmi > 0) "%.1f（%s）".format(s.bmi, s.bmiLevel) else "")
        projectedField(fields = f, db = db, key = "腰围", tabKey = "A", content = if (waistCm > 0) "${waistCm.toInt()}cm" else "")
        projectedField(fields = f, db = db, key = "血压", tabKey = "A", content = if (bpSys > 0) "$bpSys/$bpDia" else "")

        projectedField(fields = f, db = db, key = "现患慢病", tabKey = "B", content = ProfileLabels.zh(conditions, ProfileLabels.conditions))
        projectedField(fields = f, db = db, key = "在服药物", tabKey = "B", content = ProfileLabels.zh(medications, ProfileLabels.medications))
        projectedField(fields = f, db = db, key = "药物过敏", tabKey = "B", content = ProfileLabels.zh(allergies, ProfileLabels.allergies))
        projectedField(fields = f, db = db, key = "家族史", tabKey = "C", content = ProfileLabels.zh(familyHistory, ProfileLabels.family))

        // For a current smoker, the daily amount follows the status label. Other statuses show the
        // label alone, without the years or pack-years given in markdown.
        projectedField(fields = f, db = db, key = "吸烟", tabKey = "D", content = if (smokingStatus.isEmpty()) "" else
            ProfileLabels.zh(smokingStatus, ProfileLabels.smokingStatus) + if (smokingStatus == "current") " " + ProfileLabels.zh(smokingPerDay, ProfileLabels.smokingPerDay) else "")
        projectedField(fields = f, db = db, key = "饮酒", tabKey = "D", content = if (alcoholFreq.isEmpty()) "" else
            ProfileLabels.zh(alcoholFreq, ProfileLabels.alcoholFreq) + if (alcoholFreq == "never") "" else "（AUDIT-C ${s.auditC}）")
        projectedField(fields = f, db = db, key = "运动习惯", tabKey = "D", content = if (activityMinutes.isEmpty()) "" else
            "中高强度 $activityDays 天/周 × " + ProfileLabels.zh(activityMinutes, ProfileLabels.activityMinutes))
        projectedField(fields = f, db = db, key = "饮食习惯", tabKey = "D", content = if (dietPattern.isEmpty()) "" else
            ProfileLabels.zh(dietPattern, ProfileLabels.dietPattern) + if (dietFlags.isEmpty()) "" else "，" + ProfileLabels.zh(dietFlags, ProfileLabels.dietFlags))
        projectedField(fields = f, db = db, key = "睡眠", tabKey = "D", content = if (sleepHours.isEmpty()) "" else
            ProfileLabels.zh(sleepHours, ProfileLabels.sleepHours) + "，质量" + ProfileLabels.zh(sleepQuality, ProfileLabels.sleepQuality))

        projectedField(fields = f, db = db, key = "健康目标", tabKey = "E", content = ProfileLabels.zh(goals, ProfileLabels.goals))

        projectedField(fields = f, db = db, key = "执行风格", tabKey = "F", content = if (adherenceStyle.isEmpty()) "" else ProfileLabels.zh(adherenceStyle, ProfileLabels.adherence))
        projectedField(fields = f, db = db, key = "不接受", tabKey = "F", content = ProfileLabels.zh(avoid, ProfileLabels.avoid))
        projectedField(fields = f, db = db, key = "已在做", tabKey = "F", content = alreadyDoing)

        // 女性几组合在「女性健康」一字段里（无则清空）
        if (sex == "F" && womenDone) {
            // Empty parts are filtered out before joining, so a missing answer leaves no stray
            // separator. If every part is empty, the joined content is "" and the 女性健康 field is
            // removed.
            val parts = listOf(
                if (menstrual.isEmpty()) "" else "月经" + ProfileLabels.zh(menstrual, ProfileLabels.menstrual),
                if (menopause.isEmpty()) "" else ProfileLabels.zh(menopause, ProfileLabels.menopause),
                ProfileLabels.zh(gynHistory, ProfileLabels.gyn),
            ).filter { it.isNotEmpty() }
            projectedField(fields = f, db = db, key = "女性健康", tabKey = "B", content = parts.joinToString("，"))
        } else projectedField(fields = f, db = db, key = "女性健康", tabKey = "B", content = "")
        // Saves once, after all the field updates, so the Store is persisted with the whole
        // projection applied rather than field by field.
        db.save()
    }

    // 有值则写入/更新字段，空值则删除已有字段
    private fun projectedField(fields: List<ProfileFieldItem>, db: Store, key: String, tabKey: String, content: String) {
        // Matching is by key alone. Only the first field with that key is updated or removed, and
        // any later duplicates are left untouched.
        val existing = fields.firstOrNull { it.key == key }
        if (existing != null) {
            // An existing field is overwritten in place, which resets its source to 问卷 and its
            // confidence to 1.0 even if it was set some other way before.
            if (content.isEmpty()) db.profileFields.remove(existing)
            else { existing.value = content; existing.category = tabKey; existing.filled = true; existing.source = "问卷"; existing.confidence = 1.0 }
        } else if (content.isNotEmpty()) {
            // A new field is added only when there is content. Its source is 问卷, its confidence is
            // 1.0, and it is created with now() and a true flag.
            db.profileFields.add(ProfileFieldItem(key, tabKey, content, "问卷", 1.0, now(), true))
        }
    }

    // fetchOrCreate treats the first entry in db.personals as the current profile. When the list
    // is empty, it adds a new default profile but does not save the Store.
    companion object {
        /** 取出当前档案（Store 中第一条），没有则新建并加入。 */
        fun fetchOrCreate(db: Store): PersonalProfile = db.personals.firstOrNull() ?: PersonalProfile().also { db.personals.add(it) }
    }
}
