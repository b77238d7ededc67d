/*
 * Turns uploaded checkup images or text into stored metric rows. CheckupService.parse extracts the
 * metrics. Each metric then becomes a MetricItem that shares one fresh report ID, one date and one
 * timestamp, and the store is saved once at the end. Parse failures and skipped pages come back as
 * the Result's error text instead of propagating.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.now
import cn.mellatec.health.data.uuid
import java.time.LocalDate

object CheckupImport {
    class Result(val count: Int, val reportID: String?, val error: String?)

    /**
     * 上传体检报告 → 识别 → 写入本地。成功即落库。[replaceReportID] 给定时先删掉旧批次再入；失败返回 error string。
     */
    suspend fun ingest(
        images: List<ByteArray>,
        text: String? = null,
        replaceReportID: String? = null,
        db: Store = Store.shared,
        pageTexts: List<String?> = emptyList(),
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): Result {
        /**
         * With no images and blank text, this returns count 0 and a null error, without calling
         * the parser.
         */
        if (text.isNullOrBlank() && images.isEmpty()) return Result(0, null, null)
        try {
            // Text is passed only when there are no images, so any text given alongside images is
            // ignored.
            val checkup: ParsedCheckup = CheckupService.parse(images, pageTexts, if (images.isEmpty()) text else null, onProgress)
            if (checkup.metrics.isEmpty()) return Result(0, null, "没能从图片里识别到指标，换张清晰点的再试试？")

            // Runs only after the empty-metrics check, so a recognition that finds nothing leaves
            // the old batch in place.
            replaceReportID?.let { rid -> db.metrics.removeAll { it.reportID == rid } }
            val reportID = uuid()
            val ts = now()
            // A blank parsed date falls back to today's ISO yyyy-MM-dd string.
            val dateStr = checkup.date.ifEmpty { LocalDate.now().toString() }
            for (m in checkup.metrics) {
                db.metrics.add(MetricItem(
                    m.name, m.value, m.unit,
                    m.reference, m.status, m.note,
                    m.sys ?: "", m.order,
                    reportID, dateStr, ts
                ))
            }
            db.save()
            // 有识别失败的页：提示结果不完整及具体哪几页
            val hint = if (checkup.failedPages.isNotEmpty())
                "已识别并保存 ${checkup.metrics.size} 项，但第 ${pageRanges(checkup.failedPages)} 页识别失败（服务超时或网络抖动）。\n请稍后重新上传整份报告，系统会自动合并去重。"
            else null
            return Result(checkup.metrics.size, reportID, hint)
        } catch (e: Exception) {
            // Any exception becomes a Result with count 0, and its message or a generic text as
            // the error.
            return Result(0, null, e.message ?: "识别失败")
        }
    }

    /** [1,2,3,5,6,9] → "1-3、5-6、9" */
    private fun pageRanges(pages: List<Int>): String {
        val p = pages.sorted()
        val ranges = mutableListOf<String>()
        var i = 0
        // For [5,1,2], sorting gives [1,2,5]; j stops at index 1, which emits "1-2", then "5",
        // joined as "1-2、5".
        while (i < p.size) {
            var j = i
            while (j + 1 < p.size && p[j + 1] == p[j] + 1) j++
            ranges.add(if (i == j) "${p[i]}" else "${p[i]}-${p[j]}")
            i = j + 1
        }
        return ranges.joinToString("、")
    }
}
