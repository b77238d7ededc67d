/*
 * Maps stored English slug codes to simplified Chinese labels for display. Each field is an
 * ordered list of code-to-label pairs for one set of answer options. The two zh overloads look up
 * a single code, or a list of codes, in whichever table the caller passes. Nothing is cached or
 * changed, and each lookup is a linear scan of the given list.
 */
package cn.mellatec.health.data

// Code <-> 简体中文。编码使用英文 slug。
object ProfileLabels {
    /**
     * Slugs such as "other", "thyroid", "hypertension" and "never" occur in several tables with
     * different labels. A lookup is only meaningful against the table that matches the field the
     * code came from.
     */
    val conditions = listOf("hypertension" to "高血压", "diabetes" to "糖尿病/糖前期",
        "dyslipidemia" to "血脂异常", "chd" to "冠心病", "stroke" to "脑卒中",
        "fatty_liver" to "脂肪肝", "thyroid" to "甲状腺问题", "gout" to "痛风/高尿酸",
        "cancer" to "恶性肿瘤", "copd" to "慢阻肺", "osteoporosis" to "骨质疏松", "other" to "其他")
    val medications = listOf("statin" to "他汀类（降脂）", "antihypertensive" to "降压药",
        "metformin" to "二甲双胍", "other_glucose" to "其他降糖药", "anticoag" to "抗凝/抗血小板",
        "thyroid" to "甲状腺药", "ppi" to "胃药（PPI）", "nsaid" to "长期止痛药",
        "supplement" to "保健品/补剂", "other" to "其他")
    val allergies = listOf("penicillin" to "青霉素", "sulfa" to "磺胺", "streptomycin" to "链霉素", "other" to "其他")
    val family = listOf("hypertension" to "高血压", "diabetes" to "糖尿病", "chd" to "冠心病/心梗",
        "stroke" to "脑卒中", "cancer" to "恶性肿瘤", "other" to "其他")
    val smokingStatus = listOf("never" to "从不吸烟", "former" to "已戒烟", "current" to "在吸烟")
    val smokingPerDay = listOf("le10" to "≤10 支/天", "11_20" to "11-20 支", "gt20" to ">20 支")
    val firstCig = listOf("le5" to "5 分钟内", "6_30" to "6-30 分钟", "31_60" to "31-60 分钟", "gt60" to "1 小时后")
    val alcoholFreq = listOf("never" to "从不", "monthly_less" to "每月 ≤1 次", "2_4_month" to "每月 2-4 次",
        "2_3_week" to "每周 2-3 次", "4plus_week" to "每周 ≥4 次")
    val alcoholPer = listOf("1_2" to "1-2 杯", "3_4" to "3-4 杯", "5_6" to "5-6 杯", "7_9" to "7-9 杯", "10plus" to "≥10 杯")
    val binge = listOf("never" to "从不", "lt_monthly" to "不到每月 1 次", "monthly" to "每月",
        "weekly" to "每周", "daily" to "几乎每天")
    val alcoholTypes = listOf("baijiu" to "白酒", "beer" to "啤酒", "wine" to "红酒", "huangjiu" to "黄酒", "other" to "其他")
    val activityMinutes = listOf("lt10" to "<10 分钟", "10_30" to "10-30 分钟", "30_60" to "30-60 分钟", "gt60" to ">60 分钟")
    val activityTypes = listOf("walk" to "快走", "run" to "跑步", "cycle" to "骑车", "swim" to "游泳",
        "strength" to "力量训练", "ball" to "球类", "yoga" to "瑜伽/太极", "other" to "其他")
    val sitting = listOf("lt4" to "<4 小时", "4_8" to "4-8 小时", "gt8" to ">8 小时")
    val dietPattern = listOf("balanced" to "荤素均衡", "meat_heavy" to "荤食为主", "veg_heavy" to "素食为主")
    val dietFlags = listOf("salt" to "偏咸", "oil" to "偏油", "sugar" to "偏甜")
    val eatOut = listOf("0" to "基本不", "1_2" to "1-2 次/周", "3_5" to "3-5 次/周", "6plus" to "几乎每天")
    val sleepHours = listOf("lt6" to "<6 小时", "6_7" to "6-7 小时", "7_8" to "7-8 小时", "gt8" to ">8 小时")
    val sleepQuality = listOf("poor" to "差", "fair" to "一般", "good" to "好")
    val exposure = listOf("dust" to "粉尘", "radiation" to "放射", "chemical" to "化学品", "physical" to "噪声/高温等")
    val goals = listOf("lipid" to "控好血脂", "glucose" to "控好血糖", "bp" to "控好血压", "weight" to "体重管理",
        "sleep_energy" to "精力与睡眠", "cv_prevention" to "预防心脑血管", "cancer_screen" to "肿瘤早筛", "other" to "其他")
    val adherence = listOf("strict" to "严格执行，给我清单", "flexible" to "灵活一点，抓重点", "minimal" to "尽量少干预")
    val avoid = listOf("no_pills" to "不想吃药/补剂", "no_gym" to "不去健身房", "no_diet_change" to "不想大改饮食",
        "no_quit_alcohol" to "不想戒酒", "no_devices" to "不想戴设备/频繁测量")
    val menstrual = listOf("regular" to "规律", "irregular" to "不规律", "none" to "已停经")
    val menopause = listOf("pre" to "未到更年期", "peri" to "更年期中", "post" to "已过更年期")
    val gyn = listOf("breast_nodule" to "乳腺结节", "uterine_fibroid" to "子宫肌瘤",
        "ovarian_cyst" to "卵巢囊肿", "pcos" to "多囊卵巢", "other" to "其他")

    /**
     * Returns the label of the first pair whose code matches. An unknown code comes back unchanged
     * rather than failing: zh("statin", medications) gives "他汀类（降脂）", while zh("xyz", medications)
     * gives "xyz".
     */
    fun zh(code: String, table: List<Pair<String, String>>): String = table.firstOrNull { it.first == code }?.second ?: code
    fun zh(codes: List<String>, table: List<Pair<String, String>>): String {
        // "none" is dropped before translation, so mixed input like ["none", "statin"] yields only
        // the statin label.
        val v = codes.filter { it != "none" }
        // An empty filtered list separates two cases: ["none"] gives "无", while an empty input
        // list gives an empty string.
        if (v.isEmpty()) return if ("none" in codes) "无" else ""
        // Labels are joined with the Chinese enumeration comma, so ["statin", "ppi"] against
        // medications gives "他汀类（降脂）、胃药（PPI）".
        return v.joinToString("、") { zh(it, table) }
    }
}
