/*
 * Turns a checkup report, given as page images or as text split on form feeds, into a
 * ParsedCheckup by posting pages in batches to checkup-parse and then posting the collected page
 * results to checkup-merge. parse builds the page inputs, and runBatches sends them under a
 * semaphore, filling one shared ConcurrentHashMap keyed by page number. Failed pages are resent up
 * to two more times with growing delays. When the merge reports gaps, the affected pages are
 * resent once with a hint, and the new merge is kept only if its gap count did not grow.
 */
package cn.mellatec.health.ai

import android.util.Base64
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * 体检报告解析：逐页图片（或按换页符切开的文字）分批发云端识别，失败页重试，
 * 各页结果发云端合并，合并结果报出缺口时带提示补扫一轮。
 */
object CheckupService {

    /** 同时在途的 /checkup-parse 请求数上限 */
    const val CONCURRENCY = 3
    /** 每个 /checkup-parse 请求携带的页数 */
    const val PAGES_PER_REQUEST = 2

    /**
     * Page numbers start at 1; image pages may also carry text, while text-path pages have no
     * image.
     */
    private class PageIn(val page: Int, val image: ByteArray?, val text: String?)

    /** 一页打成请求 payload：图片切成两半各自编码上传，另附可选文字；
     *  null = 发了图却切不出内容。 */
    private suspend fun payload(p: PageIn): JsonObject? {
        /**
         * Media.halves runs on Dispatchers.Default, and each piece it returns becomes one base64
         * JPEG data URL in "images".
         */
        val halves = p.image?.let { withContext(Dispatchers.Default) { Media.halves(it) } }
        // 发了图却切不出来 → 视为解不开
        if (p.image != null && halves.isNullOrEmpty()) return null
        return buildJsonObject {
            put("page", p.page)
            halves?.let { hs ->
                put("images", JsonArray(hs.map { JsonPrimitive("data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP)) }))
            }
            p.text?.let { put("text", it) }
        }
    }

    /** 解一批图片（最多 40 页）；没有图片时解析 [text]。[pageTexts] 为可选的逐页文字，
     *  不足 30 字的不附带。 */
    suspend fun parse(
        images: List<ByteArray>,
        pageTexts: List<String?> = emptyList(),
        text: String? = null,
        onProgress: ((parsedPages: Int, totalPages: Int, rowCount: Int) -> Unit)? = null,
    ): ParsedCheckup = coroutineScope {
        val inputs = if (images.isNotEmpty()) {
            // Pages past the 40th are dropped, and image index 0 becomes page 1; trimmed page text
            // under 30 characters is not attached.
            images.take(40).mapIndexed { i, img ->
                PageIn(i + 1, img, pageTexts.getOrNull(i)?.trim()?.takeIf { it.length >= 30 })
            }
        } else {
            // 纯文字路径：按换页符分页，过长的再切块
            val all = text?.trim() ?: ""
            // With no images and null or blank text, parsing fails at once with code -2.
            if (all.isEmpty()) throw ApiError(-2, "没有可识别的内容")
            // Example: a 13000-character page becomes chunks of 6000, 6000 and 1000, numbered
            // consecutively, so page numbers count chunks rather than printed pages.
            all.split('\u000C').filter { it.isNotBlank() }
                .flatMap { page -> page.chunked(6000) }
                .mapIndexed { i, chunk -> PageIn(i + 1, null, chunk) }
        }

        // A concurrent map because parallel batches write into it; a later successful round
        // overwrites the same page's earlier entry.
        val results = ConcurrentHashMap<Int, JsonObject>()
        // Only the most recent exception from any batch is kept; it decides which error is thrown
        // when every page fails.
        var lastError: Exception? = null
        val totalPages = inputs.size

        fun progress() {
            // Reports pages with a result, the total, and the summed size of every result's
            // "items" array.
            onProgress?.invoke(results.size, totalPages, results.values.sumOf { it.arr("items").size })
        }

        // 按每请求 PAGES_PER_REQUEST 页分批、最多 CONCURRENCY 路并发；返回失败的页号
        suspend fun runBatches(subset: List<PageIn>, hint: String = ""): List<Int> = coroutineScope {
            // A fresh semaphore per call, so the limit of 3 applies within one runBatches call.
            val gate = Semaphore(CONCURRENCY)
            val failed = Collections.synchronizedList(mutableListOf<Int>())
            // Example: pages 1–5 become requests [1,2], [3,4], [5], with at most three in flight.
            subset.chunked(PAGES_PER_REQUEST).map { batch ->
                async {
                    gate.withPermit {
                        val pageNos = batch.map { it.page }
                        try {
                            // A page whose image cannot be split is left out of the request and
                            // counts as failed; the request goes out while any page is left.
                            val pagesPayload = batch.mapNotNull { p -> payload(p).also { if (it == null) failed.add(p.page) } }
                            if (pagesPayload.isEmpty()) throw ApiError(-2, "图片无法读取")
                            val resp = Http.post("checkup-parse",
                                buildJsonObject {
                                    put("pages", JsonArray(pagesPayload))
                                    if (hint.isNotEmpty()) put("hint", hint)
                                },
                                330L)
                            // Response entries without an integer "page" are skipped; a requested
                            // page absent from the response is neither stored nor marked failed.
                            resp.arr("pages").filterIsInstance<JsonObject>().forEach { pg ->
                                val page = pg.int("page") ?: return@forEach
                                // 单页出错只记入失败，不影响同批其它页
                                if (pg["error"] == null) results[page] = pg else failed.add(page)
                            }
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            // 协程取消不吞掉，继续传播
                            throw e
                        } catch (e: Exception) {
                            lastError = e
                            // Pages already marked failed, such as unreadable images, are not
                            // added twice.
                            failed.addAll(pageNos.filterNot { it in failed })
                        }
                        progress()
                    }
                }
            }.forEach { it.await() }
            failed.toList()
        }

        var failedPages = runBatches(inputs)
        // 失败页再补 2 轮，每轮前等久一点
        var round = 1
        // Round 1 waits 3 s and round 2 waits 6 s; each retry resends only the pages that failed
        // in the previous round.
        while (round < 3 && failedPages.isNotEmpty()) {
            delay(round * 3000L)
            failedPages = runBatches(inputs.filter { it.page in failedPages })
            round++
        }

        // 全部页都失败：优先抛出最后一次的 ApiError
        if (results.isEmpty()) {
            // A last ApiError is rethrown as is; otherwise code -3, with the network message only
            // for an IOException.
            throw (lastError as? ApiError) ?: ApiError(-3, if (lastError is IOException) "网络连接中断，请检查网络后重新上传" else "没能从报告中识别出指标")
        }

        var merged = merge(results)

        // 完整性核验：合并结果报出缺口时，把涉及的页（最多 6 页）带上提示补扫一轮；
        // 补扫后合并失败或缺口变多则退回补扫前的结果
        var gaps = merged.arr("gaps").filterIsInstance<JsonObject>()
        if (gaps.isNotEmpty()) {
            // Example: gaps listing pages [5,2] and [2,9] give 2, 5, 9; only the six lowest are
            // rescanned.
            val pages = gaps.flatMap { g -> g.arr("pages").filterIsInstance<JsonPrimitive>().mapNotNull { it.intOrNull } }
                .toSortedSet().take(6)
            val hintText = "上次识别可能漏了这些行，请逐行核对、一行不漏：" + gaps.joinToString("；") { g ->
                "「${g.str("section")}」序号 ${g.arr("missing").filterIsInstance<JsonPrimitive>().mapNotNull { it.intOrNull }.joinToString("、")}"
            }
            // A copy, so the rescan's overwrites can be undone.
            val before = HashMap(results)
            runBatches(inputs.filter { it.page in pages }, hintText)
            val remerged = runCatching { merge(results) }.getOrNull()
            // An equal gap count is accepted; only a thrown merge or more gaps reverts.
            if (remerged == null || remerged.arr("gaps").size > gaps.size) {
                // failedPages is left as it was after the retry rounds, whichever way this goes.
                results.clear(); results.putAll(before)
            } else {
                merged = remerged
            }
        }

        val metrics = mutableListOf<ParsedMetric>()
        // Rows that ParsedMetric.of returns null for are dropped.
        merged.arr("metrics").filterIsInstance<JsonObject>().forEach { r ->
            ParsedMetric.of(r)?.let { metrics.add(it) }
        }
        if (metrics.isEmpty()) throw ApiError(-3, "没能从报告中识别出指标")

        // A missing meta object or field yields an empty date or provider.
        val meta = merged.obj("meta")
        ParsedCheckup(
            metrics,
            meta?.str("date") ?: "",
            meta?.str("provider") ?: "",
            failedPages.sorted(),   // 没解析成功的页号
        )
    }

    /** 把各页结果按页号排好发云端合并。 */
    private suspend fun merge(pages: Map<Int, JsonObject>): JsonObject {
        val payload = buildJsonObject {
            // Sorting the keys sends pages in page order, whatever order the batches finished in.
            put("pages", JsonArray(pages.keys.sorted().mapNotNull { pages[it] }))
        }
        return Http.post("checkup-merge", payload, 60L)
    }

}
