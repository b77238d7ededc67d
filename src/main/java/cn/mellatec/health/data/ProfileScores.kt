/*
 * Computes every score once from one PersonalProfile in property initializers, so a changed
 * profile needs a new instance. A BMI or waist of 0.0 counts as missing: it is shown as "未知" and
 * adds no points.
 */
package cn.mellatec.health.data

// 本地分数：由结构化 PersonalProfile 算出 FINDRISC、BMI、腰围风险、AUDIT-C、烟包年。
class ProfileScores(p: PersonalProfile) {
    val bmi = p.bmi
    val bmiLevel: String = if (bmi == 0.0) "未知"
        else if (bmi < 18.5) "偏瘦" else if (bmi < 24.0) "正常" else if (bmi < 28.0) "超重" else "肥胖"

    val waistRisk: String = if (p.waistCm == 0.0) "未知"
        else if (if (p.sex == "F") p.waistCm >= 85 else p.waistCm >= 90) "超标" else "正常"

    /**
     * Sums points per factor. For example, age 50 (2), BMI 27 (1), a non-"F" waist of 96 (3), 2
     * activity days (2), no daily vegetables (1) and hypertension (2) give 11, which is "略高".
     */
    val findrisc: Int = run {
        var s = 0
        s += when { p.age < 45 -> 0; p.age < 55 -> 2; p.age < 65 -> 3; else -> 4 }
        s += when { bmi == 0.0 || bmi < 25.0 -> 0; bmi < 30.0 -> 1; else -> 3 }
        // Any sex value other than "F" uses the second set of cut-offs.
        if (p.waistCm > 0) s += if (p.sex == "F") when { p.waistCm < 80 -> 0; p.waistCm < 88 -> 3; else -> 4 }
                              else when { p.waistCm < 94 -> 0; p.waistCm < 102 -> 3; else -> 4 }
        val vigorous = p.activityMinutes in listOf("30_60", "gt60")
        s += if (p.activityDays >= 4 || (p.activityDays >= 3 && vigorous)) 0 else 2
        s += if (p.vegFruitDaily) 0 else 1
        s += if ("antihypertensive" in p.medications || "hypertension" in p.conditions) 2 else 0
        s += if ("diabetes" in p.conditions) 5 else 0
        s += if ("diabetes" in p.familyHistory) 3 else 0
        s
    }
    val findriscLevel: String = when {
        findrisc < 7 -> "低"; findrisc < 12 -> "略高"; findrisc < 15 -> "中"; findrisc < 21 -> "高"; else -> "很高"
    }

    val auditC: Int = run {
        val freq = when (p.alcoholFreq) { "never" -> 0; "monthly_less" -> 1; "2_4_month" -> 2
            "2_3_week" -> 3; "4plus_week" -> 4; else -> 0 }
        // A frequency score of 0, including an unrecognised frequency, makes the quantity and
        // binge answers count as 0. For example, "2_3_week" (3) + "3_4" (1) + "monthly" (2) = 6.
        val per = if (freq == 0) 0 else when (p.alcoholPerOccasion) {
            "1_2" -> 0; "3_4" -> 1; "5_6" -> 2; "7_9" -> 3; "10plus" -> 4; else -> 0 }
        val binge = if (freq == 0) 0 else when (p.alcoholBinge) {
            "never" -> 0; "lt_monthly" -> 1; "monthly" -> 2; "weekly" -> 3; "daily" -> 4; else -> 0 }
        freq + per + binge
    }
    val auditPositive: Boolean = if (p.sex == "F") auditC >= 3 else auditC >= 4

    /**
     * For example, 3 days of "30_60" gives 3 × 45 × 5 = 675. Unknown minute codes give 0.
     */
    val metMinutes: Int = p.activityDays *
        (when (p.activityMinutes) { "lt10" -> 5; "10_30" -> 20; "30_60" -> 45; "gt60" -> 75; else -> 0 }) * 5

    val packYears: Double = if (p.smokingStatus == "current" || p.smokingStatus == "former") {
        // For example, "11_20" over 10 years gives 15 / 20 × 10 = 7.5. Unknown per-day codes give
        // 0.
        val pd = when (p.smokingPerDay) { "le10" -> 8; "11_20" -> 15; "gt20" -> 25; else -> 0 }
        pd.toDouble() / 20.0 * p.smokingYears
    } else 0.0
}
