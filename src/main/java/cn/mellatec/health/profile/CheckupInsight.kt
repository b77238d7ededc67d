package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.data.MetricItem
import java.util.concurrent.ConcurrentHashMap

/**
 * 体检健康结论与异常识别。
 *
 * 总检结论(总检结论/异常指标解读)按编号拆成多条；
 * 异常 = 状态不是 normal 的项，或定性文本被识别为异常。
 */
object CheckupInsight {

    private val examGroups = setOf("超声", "放射影像", "心电图", "专科检查", "其他")
    // 否定词起、到分句标点为止的内容先删去，其中的异常词不计;
    // 分句标点设边界，否定不会吞掉后面的子句。
    private val negation = Regex("(未见|未发现|未触及|未闻及|无明显|无)[^，。；;,\\n]*")
    private val findingWords = Regex(
        "结节|囊肿|斑块|增厚|钙化|脂肪肝|息肉|增生|结石|反流|狭窄|肿大|" +
            "偏高|偏低|升高|降低|阻滞|延长|增宽|低平|倒置|早搏|滑脱|膨出|" +
            "突出|疏松|积液|炎|硬化|扩张|占位|欠均匀|减低|异常|改变|" +
            "偏小|偏大|可能"
    )

    // 用内容签名缓存判定结果，免去重复的正则匹配。
    private val abnormalCache = ConcurrentHashMap<String, Boolean>()

    fun isConclusion(m: MetricItem): Boolean =
        MetricGrouping.canonical(m.sys, m.name, m.value) == "总检结论"

    fun textAbnormal(text: String): Boolean =
        findingWords.containsMatchIn(negation.replace(text, ""))

    /** 判定指标是否异常，结果按内容签名缓存。 */
    fun isAbnormal(m: MetricItem): Boolean {
        val sig = listOf(m.sys, m.name, m.value, m.statusRaw, m.note.orEmpty()).joinToString("\u0001")
        return abnormalCache.getOrPut(sig) { computeAbnormal(m) }
    }

    private fun computeAbnormal(m: MetricItem): Boolean {
        val group = MetricGrouping.canonical(m.sys, m.name, m.value)
        // Conclusion items are never abnormal, even when their status is not normal.
        if (group == "总检结论") return false
        if (m.statusRaw != "normal") return true
        // 影像、心电等检查项的值不是数字时，按结果文本识别异常。
        return group in examGroups &&
            CheckupHistory.number(m.value) == null &&
            textAbnormal(m.value + "\n" + m.note.orEmpty())
    }

    class Conclusion(val title: String, val detail: String)

    fun conclusions(items: List<MetricItem>): List<Conclusion> =
        items.filter { isConclusion(it) }
            .sortedBy { it.order }
            .flatMap { item ->
                if (item.name == "总检结论" || item.name == "异常指标解读") split(item.value)
                else listOf(Conclusion(item.name, if (item.value == item.name) "" else item.value))
            }

    fun split(text: String): List<Conclusion> {
        val markerRanges = numbering.findAll(text).map { it.range }.toList()
        val rawChunks = if (markerRanges.isEmpty()) {
            listOf(text)
        } else {
            // Chunk i runs from the end of marker i to the start of the next marker. Text before
            // the first marker is dropped: "前言 1、甲 2、乙" gives "甲" and "乙".
            markerRanges.indices.map { i ->
                text.substring(
                    markerRanges[i].last + 1,
                    if (i + 1 < markerRanges.size) markerRanges[i + 1].first else text.length
                )
            }
        }

        return rawChunks.map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { chunk ->
                // 第一个冒号/换行在前 40 字以内时，其前为标题、其后为正文;
                // 长篇正文里靠后的冒号不受影响。
                val sep = Regex("[：:\n]").find(chunk)
                if (sep != null && sep.range.first <= 40) {
                    Conclusion(chunk.substring(0, sep.range.first), chunk.substring(sep.range.last + 1).trim())
                } else if (chunk.length <= 40) {
                    Conclusion(chunk, "")
                } else {
                    // The title is the first 30 characters plus an ellipsis, and the detail keeps
                    // the whole chunk.
                    Conclusion(chunk.take(30) + "…", chunk)
                }
            }
    }

    // 编号：行首/空白/标点后的「1、」「2.」「3）」。
    // 分隔符后紧跟数字的不算编号，排除「1.5倍」这类小数。
    private val numbering = Regex("(?:^|[\\n\\s；;。])\\s*(\\d{1,2})\\s*[、.．)）](?!\\d)")

    /** 从第一个「建议」处把结论正文与建议部分切开。
     *  无建议段时后半为空串。 */
    fun splitAdvice(s: String): Pair<String, String> {
        val t = s.trim()
        val suffix = t.indexOf("建议")
        if (suffix < 0) return t to ""
        // The advice part keeps the leading "建议": "血压偏高建议复查" gives ("血压偏高", "建议复查").
        return t.substring(0, suffix).trim() to t.substring(suffix)
    }
}
