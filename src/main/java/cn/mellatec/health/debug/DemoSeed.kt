/*
 * Seeds a one-time demo dataset into the Store when a demo directory is present: a personal
 * profile, a checkup text, an optional gene report and three medications, after recording consent.
 * pending and startStep read the same directory and the tg.demo.seeded flag. Startup can use them
 * to ask whether seeding is still due and, once it is done and onboarding is unfinished, where to
 * land.
 */
package cn.mellatec.health.debug

import android.util.Log
import cn.mellatec.health.AppState
import cn.mellatec.health.ai.CheckupImport
import cn.mellatec.health.ai.GeneSourceImport
import cn.mellatec.health.ai.GeneSourceImporter
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.json
import cn.mellatec.health.data.now
import cn.mellatec.health.data.startMillis
import cn.mellatec.health.onboarding.Step
import java.io.File
import java.time.LocalDate

/** 仅 debug：演示数据目录存在时，首启自动灌入一套样例（档案 + 体检 + 基因报告 + 三个药品），
 *  便于人工端到端验收。当前构建没有演示目录，因此不做任何事。 */
object DemoSeed {

    /**
     * Since this getter yields null, pending is false, startStep is null and run returns at its
     * first check.
     */
    private val dir: File? get() = null

    /**
     * This is true only while a directory exists and the seeded flag is unset; run sets the flag
     * as its last step, so a run that throws partway leaves this true.
     */
    val pending: Boolean get() = dir != null && !Prefs.bool("tg.demo.seeded")

    /** 灌完且尚未完成引导时，直接落在「生成方案」页。 */
    val startStep: Step? get() = if (pending.not() && dir != null && !Prefs.bool("tg.onboarded")) Step.generating else null

    /** debug 工具：灌入演示档案、体检、基因与用药，只执行一次。 */
    suspend fun run(db: Store = Store.shared) {
        val d = dir ?: return
        // Re-checked so that a call made after seeding has finished adds nothing twice.
        if (pending.not()) return
        // 演示：直接记为已知情同意。
        AppState.setConsent(1)
        val profile = PersonalProfile(
            displayName = "王晓", sex = "M", birthYear = 1978,
            heightCm = 172.0, weightKg = 79.5, waistCm = 93.0, bpSys = 142, bpDia = 92,
            conditions = listOf("hypertension", "dyslipidemia", "fatty_liver"),
            medications = listOf("antihypertensive", "statin", "supplement"),
            familyHistory = listOf("hypertension", "chd"),
            smokingStatus = "former", smokingYears = 15, smokingPerDay = "le10",
            alcoholFreq = "2_4_month", alcoholPerOccasion = "3_4", alcoholBinge = "lt_monthly",
            alcoholTypes = listOf("baijiu", "beer"),
            activityMinutes = "10_30", activityTypes = listOf("walking"), sleepHours = "gt8", dietPattern = "meat_heavy",
            dietFlags = listOf("salt", "oil"), lateNightEating = false,
            goals = listOf("bp", "lipid", "weight"), adherenceStyle = "flexible", // 灌演示：目标 BP/血脂/减脂，节奏随性。
            questionnaireDone = true, updatedAt = now(),
        )
        // Saved before projectToFields and publishContext, so those steps run with the profile
        // already persisted in db.
        db.personals.add(profile)
        db.save()
        profile.projectToFields(db)
        profile.publishContext()

        // 体检：从演示目录的 checkup.txt 导入。
        CheckupImport.ingest(emptyList(), File(d, "checkup.txt").readText())

        // 基因：演示目录的报告（可缺省），失败只记日志。
        File(d, "gene_import.json").takeIf { it.exists() }?.let { runCatching {
            // Only a missing file is skipped quietly; a parse or save error is caught and logged
            // under DemoSeed, and seeding goes on to the medications.
            GeneSourceImporter.save(json.decodeFromString(GeneSourceImport.serializer(), it.readText()))
        }.onFailure { Log.w("DemoSeed", "基因导入失败：$it") } }

        // 用药：名称同时作品牌名，起始日为三个月前。
        fun med(name: String, dose: String, indication: String, usage: String,
                cautions: List<String>, interactions: List<String> = emptyList(), cat: String = "处方药",
                time: List<String>, mealT: String, ord: Int) =
            db.meds.add(Medication(
                name = name, brand = name, doseUnit = "片",
                purpose = indication, usageOnLabel = usage, cautions = cautions.toMutableList(),
                strength = dose, interactions = interactions.toMutableList(),
                category = cat, timesRaw = time.toMutableList(), meal = mealT,
                startDate = LocalDate.now().minusMonths(3).startMillis(), order = ord,
            ))
        // Each call appends to db.meds in memory; the three entries carry order 1 to 3 and are
        // persisted together by the save below.
        med("苯磺酸氨氯地平片", "5mg", "降低血压", "口服，一次 5mg，一日 1 次",
            cautions = listOf("可能出现脚踝水肿、面部潮红", "不要自行停药，起身时动作放慢"),
            interactions = listOf("与葡萄柚汁同服可能增强降压作用"),
            time = listOf("08:00"), mealT = "none", ord = 1)
        med("阿托伐他汀钙片", "20mg", "降低血脂（低密度脂蛋白胆固醇）", "口服，一次 10–20mg，一日 1 次，晚间服用",
            cautions = listOf("服药期间出现不明原因的肌肉酸痛、无力，及时就医", "定期复查肝功能和血脂", "避免大量饮酒"),
            interactions = listOf("与克拉霉素、伊曲康唑等合用可能增加肌病风险"),
            time = listOf("21:30"), mealT = "none", ord = 2)
        // This is the only entry that overrides the default prescription category and sets a meal
        // timing other than none.
        med("叶酸片", "0.4mg", "补充叶酸", "口服，一次 0.4mg，一日 1 次",
            cautions = listOf("按推荐剂量服用"), interactions = emptyList(),
            cat = "保健品", time = listOf("12:30"), mealT = "after", ord = 3)
        db.save()
        // Written last, after every import and save, so pending turns false only once the whole
        // dataset is stored.
        Prefs.setBool("tg.demo.seeded", true)
    }
}
