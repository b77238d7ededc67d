package cn.mellatec.health.ai

import cn.mellatec.health.TGApplication
import cn.mellatec.health.data.json
import java.io.File

/**
 * Keeps the user's gene-report HTML locally on-device under
 * filesDir/gene_report.html, and its structured form under
 * filesDir/gene_report.json.
 */
object GeneReportStore {
    private val dir: File get() = TGApplication.instance.filesDir
    val url get() = File(dir, "gene_report.html")
    val structuredURL get() = File(dir, "gene_report.json")
    val exists get() = url.exists()

    /**
     * Write failures come back in the Result instead of being thrown.
     */
    fun save(html: String): Result<Unit> = runCatching { url.writeText(html) }

    fun load(): String? = runCatching { url.readText() }.getOrNull()

    /**
     * Removes both files, so no structured form outlives its HTML.
     */
    fun clear() { url.delete(); clearStructured() }

    fun saveStructured(d: GeneReportData): Result<Unit> =
        runCatching { structuredURL.writeText(json.encodeToString(GeneReportData.serializer(), d)) }

    /** Restore the saved structured report, or null if it is missing or unreadable. */
    fun loadStructured(): GeneReportData? =
        runCatching { json.decodeFromString(GeneReportData.serializer(), structuredURL.readText()) }.getOrNull()

    fun clearStructured() { structuredURL.delete() }

    /**
     * Strip style and script blocks, HTML tags and entities, then collapse
     * runs of spaces and tabs into a single space.
     */
    fun plainText(html: String): String {
        var t = html
        // Style and script blocks go before the generic tag strip, so their CSS and code are
        // dropped instead of being left behind as text.
        t = t.replace(Regex("<style[^>]*>[\\s\\S]*?</style>"), " ")
        t = t.replace(Regex("<script[^>]*>[\\s\\S]*?</script>"), " ")
        t = t.replace(Regex("<[^>]+>"), " ")
        t = t.replace(Regex("&[a-zA-Z#0-9]+;"), " ")
        // Only spaces and tabs collapse; newlines stay, so line breaks survive.
        t = t.replace(Regex("[ \\t]+"), " ")
        return t
    }
}
