/*
 * Turns a free-text health note into HealthLog records, and picks out readings or words that call
 * for a doctor. localParse runs a fixed series of regexes and word lists over the same text, with
 * at most one record per kind except symptoms. It grades blood pressure and glucose with bpFlag
 * and glucoseFlag, and reads Chinese numerals in exercise durations with cnNumber. redFlag checks
 * the text for emergency words first, then the logs for an alert blood pressure, then an alert
 * glucose, and returns the first message found or null.
 */
package cn.mellatec.health.data

object HealthLogRules {

    /** 未注明餐次的饮食记录名 */
    const val DIET_LOG_NAME = "饮食"

    /**
     * Joined with '|' and interpolated into both exercise regexes, so each entry must be free of
     * regex metacharacters.
     */
    private val SPORTS =
        "快走|散步|走路|跑步|慢跑|骑车|骑行|游泳|健身|力量|瑜伽|羽毛球|乒乓球|篮球|足球|网球|跳绳|爬山|太极|跳舞"

    /** 强信号：出现即触发就医提示 */
    val emergencyWords = listOf(
        "胸痛", "胸口痛", "胸口疼", "胸闷", "呼吸困难", "喘不上气", "憋气",
        "口角歪", "嘴歪", "说话不清", "口齿不清", "一侧无力", "半边身体",
        "半身麻", "晕倒", "昏倒", "昏迷", "意识不清",
        "抽搐", "呕血", "吐血", "黑便", "便血",
    )

    /**
     * Matched as plain substrings, and several entries are aliases that localParse folds into one
     * name.
     */
    val symptomWords = listOf(
        "头痛", "头疼", "头晕", "乏力", "没力气", "失眠",
        "胃疼", "胃痛", "胃不舒服", "腹泻", "拉肚子", "便秘",
        "咳嗽", "发烧", "发热", "心慌", "心悸", "腰疼", "腰痛", "关节痛",
        "恶心", "嗓子疼", "喉咙痛", "鼻塞",
    )

    /** 心情词 → 1..5 分 */
    val moodWords: List<Pair<String, Double>> = listOf(
        "很开心" to 5.0, "开心" to 4.0, "心情不错" to 4.0, "不错" to 4.0,
        "还行" to 3.0, "一般" to 3.0,
        "烦" to 2.0, "焦虑" to 2.0, "压力大" to 2.0, "累" to 2.0,
        "低落" to 1.0, "难过" to 1.0, "崩溃" to 1.0,
    )

    /** 血压标记：≥180/110 警示，≥140/90 偏高，收缩压 <90 偏低 */
    fun bpFlag(sys: Double, dia: Double): String = when {
        // Branch order matters: alert is tested before high, so 190/80 gives alert, and low is
        // reached only when neither high test holds.
        sys >= 180 || dia >= 110 -> "alert"
        sys >= 140 || dia >= 90 -> "high"
        sys > 0 && sys < 90 -> "low"
        else -> "normal"
    }

    /** 血糖标记：<3.9 或 >16.7 警示，≥11.1 偏高 */
    fun glucoseFlag(v: Double): String = when {
        (v > 0 && v < 3.9) || v > 16.7 -> "alert"
        // Reached only for values from 11.1 up to 16.7, so 12.0 gives high and 17.0 gives alert;
        // zero or negative values give normal.
        v >= 11.1 -> "high"
        else -> "normal"
    }

    /** 红旗：命中即返回提示文案（不做诊断，只建议就医） */
    fun redFlag(text: String, logs: List<HealthLog>): RedFlag? {
        // Emergency words win over any logs, and any substring hit returns the same message.
        for (w in emergencyWords) if (text.contains(w)) {
            return RedFlag("这些情况可能需要尽快就医。症状严重或持续不缓解，请立即拨打 120。")
        }
        // Only the first alert log is used, and since blood pressure is checked first, a blood
        // pressure alert hides a glucose alert.
        logs.firstOrNull { it.kind == "bp" && it.flag == "alert" }?.let {
            val s = it.v1.toInt(); val d = it.v2.toInt()
            return RedFlag("血压 $s/$d 明显偏高。请静坐 5 分钟后再量一次；仍 ≥180/110，或伴有头痛、胸痛、视物模糊，请尽快就医或拨打 120。")
        }
        logs.firstOrNull { it.kind == "glucose" && it.flag == "alert" }?.let {
            // An alert glucose is either below 3.9 or above 16.7, so the else branch covers only
            // the high case.
            return if (it.v1 < 3.9)
                RedFlag("血糖 ${fmt(it.v1)} 偏低。请马上吃 15 克左右的糖（如半杯果汁、3-4 块方糖），15 分钟后复测；意识不清请立即拨打 120。")
            else
                RedFlag("血糖 ${fmt(it.v1)} 明显偏高。请多喝水并尽快联系医生；出现口渴明显、恶心呕吐、意识模糊请立即就医。")
        }
        return null
    }

    /**
     * Whole numbers print without a decimal: 6.0 gives "6", and 7.25 gives "7.3".
     */
    fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else "%.1f".format(v)

    /**
     * 本地解析：把一段话拆成若干条健康记录。
     * 覆盖常见可量化数据；识不出任何数据 → 记一条备注（不丢原话）。
     */
    fun localParse(text: String, batch: String, source: String): List<HealthLog> {
        // Every record from one call carries the whole input as rawText, plus the same source and
        // batch.
        fun mk(kind: LogKind, label: String, value: String, v1: Double, v2: Double,
               unit: String = "", flag: String = "normal") =
            HealthLog(kind.name, label, value, v1, v2, unit, flag, text, source, batch)
        val out = mutableListOf<HealthLog>()

        // 血压
        Regex("(\\d{2,3})\\s*[/／]\\s*(\\d{2,3})").find(text)?.let { m ->
            val s = m.groupValues[1].toDouble(); val d = m.groupValues[2].toDouble()
            // Requiring systolic above diastolic, from 50 and under 260 drops reversed or implausible
            // pairs that only look like a reading, such as the date 12/10.
            if (s > d && s >= 50 && s < 260) {
                // Both alert and high readings get the 偏高 suffix; only the flag field tells them
                // apart.
                val f = bpFlag(s, d)
                out += mk(LogKind.bp, "血压", "${s.toInt()}/${d.toInt()} mmHg" +
                    (if (f == "normal") "" else if (f == "low") " · 偏低" else " · 偏高"),
                    s, d, "mmHg", f)
            }
        }
        // 血糖（须带“血糖”二字）
        Regex("血糖[^\\d]{0,6}(\\d{1,2}(?:\\.\\d)?)").find(text)?.let { m ->
            val g = m.groupValues[1].toDouble()
            // The suffix is chosen by g < 3.9 because an alert can be either too low or too high.
            val f = glucoseFlag(g)
            out += mk(LogKind.glucose, "血糖", "${fmt(g)} mmol/L" +
                (if (f == "normal") "" else if (g < 3.9) " · 偏低" else " · 偏高"), g, 0.0, "mmol/L", f)
        }
        // 体重（公斤 & 斤）
        Regex("(\\d{2,3}(?:\\.\\d)?)\\s*(公斤|kg|KG|千克|斤)").find(text)?.let { m ->
            var kg = m.groupValues[1].toDouble()
            // One 斤 is half a kilogram, so 130斤 is stored as 65 kg.
            if (m.groupValues[2] == "斤") kg /= 2.0
            out += mk(LogKind.weight, "体重", "${fmt(kg)} kg", kg, 0.0, "kg")
        }
        // 睡眠
        Regex("睡了?\\s*(\\d{1,2}(?:\\.\\d)?)\\s*个?(小时|钟头)").find(text)?.let { m ->
            val h = m.groupValues[1].toDouble()
            // Under 6 hours is flagged low: "睡了5个小时" gives 5 hours, low.
            out += mk(LogKind.sleep, "睡眠", "约 ${fmt(h)} 小时" + if (h < 6) " · 偏少" else "",
                h, 0.0, "小时", if (h < 6) "low" else "normal")
        }
        // 运动（例：快走/骑车 + 时长）
        val spBefore = Regex("($SPORTS)[^\\d一二三四五六七八九十半]{0,6}([\\d.]+|[一二三四五六七八九十两半]+)\\s*(个)?(小时|分钟|钟头)").find(text)
        // The sport-before-duration form is tried first, and the duration-before-sport form runs
        // only when it finds nothing.
        if (spBefore != null) {
            // Digits parse directly; anything else goes to cnNumber, so "快走半小时" gives 0.5, and a
            // unit other than 分钟 turns that into 30 minutes.
            val num = spBefore.groupValues[2].toDoubleOrNull() ?: cnNumber(spBefore.groupValues[2])
            val min = if (spBefore.groupValues[4] != "分钟") num * 60 else num
            // A zero total, such as a lone "." that cnNumber reads as 0, adds no record.
            if (min > 0) out += mk(LogKind.exercise, sportName(spBefore.groupValues[1]),
                "${min.toInt()} 分钟 · 适中", min, 2.0)
        } else {
            // For example, "一个小时的游泳" matches here and gives 60 minutes of 游泳.
            Regex("([\\d.]+|[一二三四五六七八九十两半]+)\\s*个?(小时|分钟|钟头)的?($SPORTS)").find(text)?.let { m ->
                val num = m.groupValues[1].toDoubleOrNull() ?: cnNumber(m.groupValues[1])
                val min = if (m.groupValues[2] != "分钟") num * 60 else num
                if (min > 0) out += mk(LogKind.exercise, sportName(m.groupValues[3]),
                    "${min.toInt()} 分钟 · 适中", min, 2.0)
            }
        }
        // 症状（口语别名归一，如 头疼→头痛、拉肚子→腹泻；每种只记一条）
        val symAlias = mapOf("头疼" to "头痛", "胃痛" to "胃疼", "拉肚子" to "腹泻",
            "发热" to "发烧", "心悸" to "心慌", "腰痛" to "腰疼", "没力气" to "乏力")
        // Deduplication happens after the alias lookup, so text with both 头疼 and 头痛 yields one 头痛
        // record.
        val seenSymptoms = mutableSetOf<String>()
        for (w in symptomWords) if (text.contains(w)) {
            val name = symAlias[w] ?: w
            if (seenSymptoms.add(name)) out += mk(LogKind.symptom, name, "", 1.0, 0.0)
        }
        // 心情
        // A word right after 不 or 没 is negated (不开心) and gives no mood.
        moodWords.firstOrNull { Regex("(?<![不没])" + it.first).containsMatchIn(text) }?.let {
            // firstOrNull follows list order, so "很开心" scores 5 before the shorter "开心" is tried.
            out += mk(LogKind.mood, "心情", moodLabel(it.second), it.second, 0.0)
        }
        // 饮食（“XX 吃了/喝了 …” → 一条；跳过药品（带“药”字））
        Regex("(早餐|早饭|早上|午餐|午饭|中午|晚餐|晚饭|晚上|加餐|宵夜)?[^，。,]{0,4}(吃了|喝了)([^。；;]+)").find(text)?.let { m ->
            if (!m.groupValues[3].contains("药")) {
                // With no meal word in front of 吃了 or 喝了, the record falls back to DIET_LOG_NAME.
                val meal = when (m.groupValues[1]) {
                    "早餐", "早饭", "早上" -> "早餐"
                    "午餐", "午饭", "中午" -> "午餐"
                    "晚餐", "晚饭", "晚上" -> "晚餐"
                    "加餐", "宵夜" -> "加餐"
                    else -> DIET_LOG_NAME
                }
                val content = m.groupValues[3].trim()
                // For example, "米饭、青菜炒肉" splits into 米饭, 青菜 and 肉; pieces longer than 8 characters
                // are dropped.
                val items = content.split(Regex("[，,、和跟及与]")).map { it.trim() }
                    .flatMap { it.split("炒") }
                    .map { it.replace("一碗", "").replace("一份", "") }
                    .filter { it.isNotEmpty() && it.length <= 8 }
                out += HealthLog("diet", meal, content.take(30), source = source, batch = batch,
                    rawText = text).apply { this.items = items.toMutableList() }
            }
        }
        // 服药（简单确认）
        if (listOf("吃了药", "吃过药", "服了药", "吃药了").any { text.contains(it) }) {
            // "吃了药" is skipped by the diet branch because its content contains 药, so it is
            // recorded only here.
            out += mk(LogKind.med, "服药", "已服", 0.0, 0.0)
        }

        // The note record keeps the whole text when nothing else matched.
        if (out.isEmpty()) out += mk(LogKind.note, "备注", text, 0.0, 0.0)
        return out
    }

    private fun sportName(s: String) = when (s) { "走路" -> "快走"; "骑行" -> "骑车"; else -> s }

    /**
     * For example, "十五" gives 15, "三十五" gives 3×10+5 = 35, and "一半" gives 1.5; characters missing
     * from the map count as 0.
     */
    fun cnNumber(s: String): Double {
        val m = mapOf('一' to 1.0, '二' to 2.0, '两' to 2.0, '三' to 3.0, '四' to 4.0, '五' to 5.0,
            '六' to 6.0, '七' to 7.0, '八' to 8.0, '九' to 9.0, '十' to 10.0)
        if (s == "半") return 0.5
        var v = 0.0
        if (s.startsWith("十")) v = 10.0 + (if (s.length > 1) m[s.last()] ?: 0.0 else 0.0)
        else if (s.contains("十")) v = (m[s.first()] ?: 1.0) * 10 + (if (s.last() == '十') 0.0 else (m[s.last()] ?: 0.0))
        else v = m[s.firstOrNull() ?: ' '] ?: 0.0
        if (s.endsWith("半") && s.length > 1) v += 0.5
        return v
    }

    /**
     * toInt truncates, so 4.9 shows 不错, and anything below 2 falls to 很差.
     */
    fun moodLabel(v: Double): String = when (v.toInt()) {
        5 -> "很好"; 4 -> "不错"; 3 -> "一般"; 2 -> "不太好"; else -> "很差"
    }
}
