/*
 * Groups metric items from repeated checkups into reports by reportID and orders them newest
 * first. It aligns the same metric across reports by a normalized name key, or by a shared
 * bracketed abbreviation, and turns value text into numbers for trend lines. Name normalization is
 * cached in a shared concurrent map. Every public query rebuilds the reports from the full item
 * list passed in, so nothing else is kept between calls.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MetricItem
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/** 历史体检按 报告 维度组织；核心：按指标名在多次体检间对齐 → 提取数值序列 → 算趋势。 */
object CheckupHistory {
    class Report(val id: String, val date: String, val importedAt: Long, val metrics: List<MetricItem>)
    class TrendPoint(val date: String, val value: Double, val display: String, val status: String)

    /** 指标名归一化：剥 () 括注 → 去空白/检测字样/前缀 → 大写。
     *  归一化结果缓存：同一批名字反复出现，每次都跑 NFKC + 正则开销大，用名字作 key 缓存；
     *  输入是 String（不可变、equals 是值比较）→ 安全（不同线程结果一致）。 */
    private val keyCache = ConcurrentHashMap<String, Pair<String, String?>>()
    /**
     * Holds the normalized key and the abbreviation together, computed once for each distinct raw
     * name; concurrent first calls may both compute, but they yield equal pairs.
     */
    private fun norm(name: String): Pair<String, String?> = keyCache.getOrPut(name) { computeKey(name) to computeAbbr(name) }
    fun key(name: String) = norm(name).first
    fun abbr(name: String) = norm(name).second

    private fun computeKey(name: String): String {
        var s = Normalizer.normalize(name, Normalizer.Form.NFKC) // 全角→半角
        // NFKC turns full-width brackets into ASCII ones first, so "尿酸（UA）" also loses "(UA)" here
        // and becomes "尿酸".
        s = s.replace("\\((?:[A-Za-z0-9\\-.\\s/%μ]*|定量|芯片)\\)".toRegex(), "")                  // 去括注
        // "血清 ALT 测定" becomes "ALT"; the "*", "血清" and "体检" prefixes are stripped only at the
        // start of the name.
        s = s.replace("\\s|测定|检测|芯片|定量|^\\*|^血清|^体检".toRegex(), "") // 去空白、检测字样与前缀
        return s.uppercase()  // 英文大写（ALT=alt），中文不受影响
    }
    /** 括号里的缩写（UA / PSA / Hb...），用于不同写法的同一指标的合并。 */
    private fun computeAbbr(name: String): String? = "\\(([A-Za-z][A-Za-z0-9\\-]{1,9})\\)".toRegex()
        .find(Normalizer.normalize(name, Normalizer.Form.NFKC))?.groupValues?.get(1)?.uppercase()

    /**
     * A null abbreviation never matches, so two names without brackets match only by key.
     */
    fun same(a: String, b: String): Boolean =
        key(a) == key(b) || (abbr(a) != null && abbr(a) == abbr(b))

    /** 把多条指标按 reportID 分组成「一次体检」，按 体检日期 降序（次序：日期 → 导入时间）。 */
    fun reports(all: List<MetricItem>): List<Report> =
        all.groupBy { it.reportID }
            .map { (id, ms) -> Report(id, ms.firstOrNull()?.reportDate ?: "", ms.maxOf { it.importedAt }, ms.sortedBy { it.order }) }
            .sortedWith(compareByDescending<Report> { it.date.ifEmpty { "0000" } }.thenByDescending { it.importedAt })

    /** 最近一次（最上面）。 */
    fun latest(all: List<MetricItem>): List<MetricItem> = reports(all).firstOrNull()?.metrics ?: emptyList()

    /** 上一次（第二新）。 */
    fun previous(all: List<MetricItem>): List<MetricItem> {
        val list = reports(all); return if (list.size >= 2) list[1].metrics else emptyList()
    }

    /** 某指标：从老到新的数值点序列（趋势线 + 变化幅度的输入）。 */
    fun trend(all: List<MetricItem>, name: String): List<TrendPoint> =
        reports(all).reversed().mapNotNull { r ->
            r.metrics.firstOrNull { same(it.name, name) }?.takeIf{ number(it.value) != null }
                ?.let { m -> number(m.value)?.let { n -> TrendPoint(r.date.ifEmpty { "—" }, n, m.value, m.statusRaw) } }
        }

    /** 从「7.2 / 7.2↑ / >5.6」等值里抽出开头的数；无数字或含斜杠返回 null（文字/定性不进趋势）。 */
    fun number(v: String): Double? {
        val s = v.trim().replace(",", "")
        // 超长串多半是描述性文字（"3520000000个/升（35.2亿个/升）…"），不是数值 → 不抽数
        if (s.length > 12) return null
        if (s.contains("/")) return null   // 血压 118/76、分化级别 等：不能被斜杠前的数值误取进趋势
        // ">5.6" matches ">5.6", and the filter below gives 5.6, so the comparison sign is lost;
        // "7.2↑" gives 7.2.
        val m = Regex("^[<>≤≥]?\\s*-?\\d+(\\.\\d+)?").find(s) ?: return null  // 只取「开头」数值（前缀比较符允许）
        return m.value.filter { it in "0123456789.-" }.toDoubleOrNull()
    }

    /** 所有可追踪趋势（≥2 次可抽数值的指标），按「异常优先、首末变化比例大优先」排序。 */
    fun trends(all: List<MetricItem>): List<Pair<String, List<TrendPoint>>> {
        class Trend(val name: String, val pts: List<TrendPoint>, val abnormal: Boolean, val change: Double)
        val reps = reports(all)
        if (reps.size < 2) return emptyList()
        val reversed = reps.reversed()
        // 每份报告预建「归一化全名→项」与「缩写→项」索引（同键保留首个），之后按 HashMap O(1) 查找。
        val indexed = reversed.map { r ->
            val byName = HashMap<String, MetricItem>()
            val byAbbr = HashMap<String, MetricItem>()
            for (mm in r.metrics) {
                val (k, a) = norm(mm.name)
                byName.putIfAbsent(k, mm)
                if (a != null) byAbbr.putIfAbsent(a, mm)
            }
            Triple(r, byName, byAbbr)
        }
        val seen = HashSet<String>()
        val out = ArrayList<Trend>()
        // Candidate metrics come only from the newest report.
        for (m in reps.first().metrics.filter { it.sys != "总检结论" }) {         // 总检结论是长文不是数值指标
            val (k, a) = norm(m.name)
            // A key is marked seen only after it yields two points, so a repeated name that failed
            // is tried again.
            if (k in seen) continue
            val pts = ArrayList<TrendPoint>()
            for ((r, byName, byAbbr) in indexed) {
                val mi = byName[k] ?: if (a != null) byAbbr[a] else null  // 先按全名，找不到再按缩写；文字/定性得 null 跳过
                mi?.let { m2 -> number(m2.value)?.let { TrendPoint(r.date.ifEmpty { "—" }, it, m2.value, m2.statusRaw) } }?.let { pts.add(it) }
            }
            if (pts.size < 2) continue
            seen.add(k)
            val f = pts.first().value; val l = pts.last().value
            // Change is relative to the first value, e.g. 5.0 → 6.5 gives 0.3; a first value of 0
            // gives 0. Abnormal reflects the newest report's status.
            out.add(Trend(m.name, pts, m.statusRaw != "normal", if (f != 0.0) Math.abs(l - f) / Math.abs(f) else 0.0))
        }
        // Abnormal trends come first, then larger change first.
        return out.sortedWith(compareBy<Trend> { if (it.abnormal) 0 else 1 }.thenBy { -it.change }).map { it.name to it.pts }  // 异常 → 变化大 → 其它
    }
    /** 上面那组指标的名字。 */
    fun trendableNames(all: List<MetricItem>): List<String> = trends(all).map { it.first }
}
