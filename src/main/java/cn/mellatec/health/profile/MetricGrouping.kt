/*
 * Sorts checkup metric items into a fixed set of categories and draws them as collapsible groups.
 * canonical() builds a cache key from sys, name and whether the value starts like a number, and
 * classify() runs an ordered chain of regex checks to pick one category. sections() buckets items
 * by that category and then walks SECTIONS, so the output follows the fixed section and category
 * order with abnormal items first. MetricGroupList draws the sections, and the caller-owned
 * expanded list holds which group names are open.
 */
package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.MetricRowCard
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import java.util.concurrent.ConcurrentHashMap

/** 把体检项按固定分类体系分组，组内异常项前置。 */
object MetricGrouping {

    /**
     * The abnormal count is computed once, when the group is built, and reuses the same
     * CheckupInsight.isAbnormal test that sections() sorts by.
     */
    class Group(val sys: String, val items: List<MetricItem>) {
        val abnormal: Int = items.count { CheckupInsight.isAbnormal(it) }
    }

    /**
     * Totals items across all groups, e.g. groups of 3 and 5 items give 8.
     */
    class Section(val title: String, val groups: List<Group>) {
        val count: Int = groups.sumOf { it.items.size }
    }

    /**
     * 规范化分类（固定分类体系，与原始 [sys] 解耦）：
     * 1. 总检结论置顶  2. 影像与功能检查（B 超/放射/心电）独立成区
     * 3. 化验检验按「指标逐条匹配」归类
     */
    val SECTIONS: List<Pair<String, List<String>>> = listOf(
        "总检结论" to listOf("总检结论"),
        "体格检查" to listOf("一般检查", "专科检查"),
        "化验检验" to listOf(
            "血常规", "尿常规", "便常规",
            "肝功能", "肾功能", "血脂", "血糖",
            "电解质与微量元素",
            "甲状腺", "肿瘤标志物",
            "感染与免疫", "心肌与凝血", "激素与维生素", "其他检验"
        ),
        "影像与功能检查" to listOf("超声", "放射影像", "心电图"),
        "其他" to listOf("其他")
    )

    /** 各区分类展示顺序 */
    val ORDER: List<String> = ArrayList<String>().apply {
        // Flattens the category lists in declaration order, so the summary category comes first
        // and the catch-all comes last.
        for ((_, cats) in SECTIONS) addAll(cats)
    }

    // ---- 分类识别 ----
    private val SUMMARY = Regex("""总检|主检|总结|健康警示|综述|异常指标解读""")
    /**
     * Checked against both sys and name before the urine, stool and blood checks, so any item
     * whose sys or name contains it lands in the ECG category.
     */
    private val ECG = Regex("""心电""")
    // 分类名即尿检的，优先于项目名判断
    private val URINE_SYS = Regex("""尿常规|尿液|尿沉渣|尿分析""")
    /**
     * Unlike URINE_SYS and BLOOD_SYS, this is matched against the item name as well, so a stool
     * item under another sys is still caught.
     */
    private val STOOL = Regex("""便常规|粪|大便|便潜血|便隐血""")
    private val BLOOD_SYS = Regex("""血常规|血细胞分析|全血细胞""")
    // 血流变/血液流变/凝血（不并入血常规）
    private val HEMORHEO = Regex("""血流变|血液流变|凝血""")
    /**
     * Applied only to sys, and only after the ECG, urine, stool, blood and hemorheology checks
     * have missed.
     */
    private val EXAM_SYS = Regex("""体格|一般检查|内科|外科|眼科|耳鼻|口腔|皮肤|妇科|男科|专科|超声|彩超|B超|CT|DR|MRI|X线|放射|影像|骨密度|钼靶""")
    /**
     * Tried before US inside the exam branch, so a name that matches both goes to radiology.
     */
    private val RADIO = Regex("""CT|DR|MRI|X线|X光|胸片|正位|侧位|钼靶|核磁|骨密度|放射|透视|摄片""")
    private val US = Regex("""超声|彩超|B超|多普勒|声像""")
    /**
     * Consulted only after the exam branch fails, so lab-style names reach it only when sys is not
     * an exam or imaging category.
     */
    private val US_FINDING = Regex("""结节|囊肿|斑块|钙化|脂肪肝|息肉|增生|增厚|反流|结石|积液|占位|内-中膜|回声|肿大""")
    // 体征类项目（身高/体重/血压等）归「一般检查」
    private val BASIC = Regex("""一般检查|一般项目|身高|体重|体重指数|BMI|血压|收缩压|舒张压|脉搏|腰围|臀围|腰臀|体脂""")
    /**
     * Checked last before the fallback, after RULES has been tried on both the name and the sys.
     */
    private val SPECIALTY = Regex("""体格|内科|外科|眼科|视力|眼压|眼底|裂隙灯|色觉|耳鼻|听力|口腔|牙|皮肤|妇科|宫颈|白带|阴道|男科|淋巴结|脊柱|四肢|关节|神经|肛门|直肠指诊|乳房|心肺|听诊|触诊|专科""")

    /**
     * Only the glucose, lipid and kidney rules ignore case; every other rule matches letters
     * exactly as written.
     */
    private val CI: Set<RegexOption> = setOf(RegexOption.IGNORE_CASE)
    // 指标名 → 固定化验分类（顺序敏感：先尿常规/血糖，再范围更广的血常规/肿瘤）
    private val RULES: List<Pair<Regex, String>> = listOf(
        Regex("""尿酸碱度|^尿(?!酸|素)|尿(蛋白|糖|潜血|隐血|比重|酮|胆|白细胞|红细胞|pH|PH|亚硝酸|维生素|微量白蛋白|葡萄糖|颜色|透明度|清晰度|肌酐比)|管型|上皮细胞|结晶|镜检|酮体""") to "尿常规",
        Regex("""糖化|血糖|葡萄糖|胰岛素|C肽|HbA1c|糖尿病""", CI) to "血糖",
        Regex("""红细胞|白细胞|血红蛋白|血小板|中性粒|淋巴细胞|单核细胞|嗜酸|嗜碱|MCV|MCH|RDW|HCT|压积|未成熟|网织""") to "血常规",
        Regex("""血脂|胆固醇|甘油三酯|脂蛋白|LDL|HDL|Apo|载脂""", CI) to "血脂",
        Regex("""甲状腺|甲功|TSH|FT3|FT4|T3|T4|TPO|TGAb|TG抗体|促甲状腺""") to "甲状腺",
        Regex("""肿瘤|标志物|CEA|AFP|CA1|CA2|CA5|CA7|PSA|CYFRA|SCC|NSE|ProGRP|烯醇化酶|胃泌素|胃蛋白酶原|绒毛膜|角蛋白|癌胚|甲胎|铁蛋白|降钙素(?!原)|异常凝血酶原|岩藻糖""") to "肿瘤标志物",
        Regex("""乙肝|乙型肝炎|丙肝|丙型肝炎|HBs|HBe|HBc|HCV|HIV|梅毒|TPPA|RPR|幽门|C13|C14|呼气|抗体|抗原|C反应|CRP|血沉|沉降率|类风湿|抗链|ASO|补体|免疫球蛋白|Ig[GAME]|降钙素原|结核""") to "感染与免疫",
        Regex("""心肌|羟丁酸|肌酸激酶|CK|肌钙蛋白|BNP|肌红蛋白|乳酸脱氢酶|LDH|同型半胱氨酸|Hcy|凝血|PT|APTT|INR|纤维蛋白|二聚体|血流变|血液流变|黏度|粘度|红细胞聚集|血浆""") to "心肌与凝血",
        Regex("""肾|肌酐|尿素|尿酸|胱抑素|eGFR|GFR|β2|视黄醇""", CI) to "肾功能",
        Regex("""肝|ALT|AST|GGT|γ|谷丙|谷草|转氨酶|转移酶|转肽酶|胆红素|白蛋白|球蛋白|总蛋白|白球比|胆汁酸|碱性磷酸酶|ALP|胆碱酯酶|腺苷脱氨酶""") to "肝功能",
        Regex("""电解质|微量元素|钾|钠|氯|钙|镁|磷|铁|锌|铜|铅|硒|二氧化碳|阴离子间隙""") to "电解质与微量元素",
        Regex("""维生素|叶酸|激素|睾酮|雌二醇|孕酮|泌乳素|促卵泡|促黄体|皮质醇|生长激素|骨钙素""") to "激素与维生素"
    )

    /**
     * Concurrent callers share results. getOrPut may run classify twice in a race, but classify
     * has no side effects, so both runs give the same answer.
     */
    private val cache = ConcurrentHashMap<String, String>()
    /**
     * Matches an optional comparison sign, optional spaces, an optional minus, then a digit at the
     * start. "<5.0" and "-3" match, while "-" and text-only results do not.
     */
    private val NUMERIC = Regex("""^[<>≤≥]?\s*-?\d""")

    /** 把某个细分 sys 映射到规范化分类名（带缓存） */
    fun canonical(sys: String, name: String, value: String = ""): String {
        // Trimming lets leading spaces count, and the default empty value always gives false.
        val numeric = NUMERIC.containsMatchIn(value.trim())
        val key = "$sys\u0001$name\u0001$numeric"
        return cache.getOrPut(key) { classify(sys, name, numeric) }
    }

    /**
     * 规范化分类（固定分类体系）：
     * 1. 总检置顶；2. 心电图另立；3. 尿/大便/血常规是化验检验；
     * 4. 血流变/凝血归心肌与凝血；5. 体检/影像类分类归放射、超声、一般或专科检查；
     * 6. 其余化验按指标名逐条匹配固定分类。
     */
    private fun classify(sys: String, name: String, numeric: Boolean): String {
        // Joining with a space lets a pattern hit in either field without one call per field.
        val both = "$sys $name"
        // 总检
        if (SUMMARY.containsMatchIn(both)) return "总检结论"
        // 心电图
        if (ECG.containsMatchIn(both)) return "心电图"
        // 尿常规（按分类名）
        if (URINE_SYS.containsMatchIn(sys)) return "尿常规"
        // 大便常规（便潜血/便隐血属大便项目）
        if (STOOL.containsMatchIn(both)) return "便常规"
        // 血常规（血细胞分析/血常规/全血细胞分析）
        if (BLOOD_SYS.containsMatchIn(sys)) return "血常规"
        // 血流变、凝血归心肌与凝血
        if (HEMORHEO.containsMatchIn(sys)) return "心肌与凝血"
        // 分类名属体检/影像，或项目名是影像检查：归放射/超声/一般检查/专科检查
        val examCat = EXAM_SYS.containsMatchIn(sys) || RADIO.containsMatchIn(name) ||
            US.containsMatchIn(name)
        // Inside this branch, radiology beats ultrasound, and ultrasound beats the basic/specialty
        // split. For sys "内科" with name "血压", neither imaging pattern matches, BASIC matches the
        // name, and the result is 一般检查.
        if (examCat) {
            if (RADIO.containsMatchIn(both)) return "放射影像"
            // A sys of exactly "影像与超声" is sent to ultrasound even when no ultrasound word appears.
            if (US.containsMatchIn(both) || sys == "影像与超声") return "超声"
            return if (BASIC.containsMatchIn(name) || BASIC.containsMatchIn(sys)) "一般检查" else "专科检查"
        }
        // 项目名像超声所见的归超声
        if (US_FINDING.containsMatchIn(name)) return "超声"
        // 化验指标先按项目名匹配固定分类
        RULES.firstOrNull { it.first.containsMatchIn(name) }?.let { return it.second }
        // 单项体征检查（身高/BMI/血压）归一般检查
        if (BASIC.containsMatchIn(name)) return "一般检查"
        // 再按分类名匹配固定分类
        RULES.firstOrNull { it.first.containsMatchIn(sys) }?.let { return it.second }
        // 专科体检项目归专科检查
        if (SPECIALTY.containsMatchIn(name)) return "专科检查"
        // 兜底：数值型归「其他检验」，其余归「其他」
        return if (numeric) "其他检验" else "其他"
    }

    /**
     * Every value classify can return is listed in SECTIONS, so each input item ends up in exactly
     * one group.
     */
    fun sections(items: List<MetricItem>): List<Section> {
        // Insertion order here does not matter; output order comes entirely from SECTIONS.
        val byCat = LinkedHashMap<String, MutableList<MetricItem>>()
        for (it in items) {
            // The value is passed so the numeric flag can split unmatched items between 其他检验 and
            // 其他.
            byCat.getOrPut(canonical(it.sys, it.name, it.value)) { mutableListOf() }.add(it)
        }
        // Within a group, items sort by abnormal first and then by order. Orders 1 (normal), 4
        // (abnormal) and 2 (normal) come out as 4, 1, 2.
        return SECTIONS.mapNotNull { (title, cats) ->
            val groups = cats.mapNotNull { c ->
                // 组内异常项在前，其余按 order 排序（稳定排序）
                byCat[c]?.takeIf { it.isNotEmpty() }?.let { cat ->
                    Group(c, cat.map { it to CheckupInsight.isAbnormal(it) }
                        .sortedWith(compareBy({ if (it.second) 0 else 1 }, { it.first.order }))
                        .map { it.first })
                }
            }
            // Sections with no non-empty category are dropped entirely rather than shown with a
            // zero count.
            if (groups.isEmpty()) null else Section(title, groups)
        }
    }
}

// Sections of metric groups; a group's items are shown while its sys is in `expanded`.
@Composable
fun MetricGroupList(
    sections: List<MetricGrouping.Section>,
    expanded: SnapshotStateList<String>,
) {
    Column {
        for (section in sections) {
            Row(
                Modifier.padding(top = 6.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The section header shows its title beside the item total from Section.count.
                Text(section.title, color = TG.inkMed, style = tgBody(13, Semibold))
                Text("${section.count} 项", color = TG.inkSoft, style = tgBody(12))
            }

            for (group in section.groups) {
                // Reading the snapshot list here makes the group recompose when it is toggled.
                // Category names occur once across SECTIONS, so using them as keys never opens two
                // groups at once.
                val open = group.sys in expanded
                Column(
                    Modifier.padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Header
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .tap { if (open) expanded.remove(group.sys) else expanded.add(group.sys) }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(group.sys, color = TG.ink, style = tgBody(14, Semibold))
                        // The badge is omitted when no item in the group is abnormal.
                        if (group.abnormal > 0) {
                            Text(
                                "${group.abnormal} 异常",
                                Modifier
                                    .background(TG.terracotta.copy(alpha = 0.10f), CircleShape)
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = TG.terracotta,
                                style = tgBody(10, Medium),
                            )
                        }
                        // The weighted spacer pushes the item count and chevron to the row's right
                        // edge.
                        Spacer(Modifier.weight(1f))
                        Text("${group.items.size}", color = TG.inkSoft, style = tgBody(12))
                        // The chevron direction follows the same open flag that drives
                        // AnimatedVisibility below.
                        SFIcon(if (open) "chevron.up" else "chevron.down", TG.inkSoft, 13.dp)
                    }

                    // Body
                    AnimatedVisibility(open) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (m in group.items) {
                                // The abnormal flag is recomputed per row; it matches the test
                                // used for sorting, so abnormal rows appear first.
                                MetricRowCard(m, CheckupInsight.isAbnormal(m))
                            }
                        }
                    }
                }
            }
        }
    }
}
