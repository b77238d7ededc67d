/*
 * Two checks on import rules. Saving the same organisation report ID twice through
 * CheckupSourceService leaves only the second save's rows. CheckupImport.ingest with Stub down
 * returns a zero count, no report ID and a network error, and adds no metrics.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.Stub
import cn.mellatec.health.ai.CheckupImport
import cn.mellatec.health.ai.CheckupSourceImport
import cn.mellatec.health.ai.CheckupSourceService
import cn.mellatec.health.data.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the imports rest on: an organisation's report saved again replaces itself; a parse
 *  that can't reach the server stores nothing and says so. */
@RunWith(RobolectricTestRunner::class)
class CheckupRulesTest {
    /**
     * One result row as the organisation import carries it: just a name and a value.
     */
    private fun row(name: String, value: String) = JsonObject(mapOf("name" to JsonPrimitive(name), "value" to JsonPrimitive(value)))

    @Test
    fun sourceReportSavedAgainReplacesItsMetrics() {
        val db = Store.shared
        CheckupSourceService.save(CheckupSourceImport("ck-1", "机构", "2024/5/7 09:30", "报告",
            listOf(row("空腹血糖", "5.1"), row("尿蛋白", "阴性"))), db)
        val saved = CheckupSourceService.save(CheckupSourceImport("ck-1", "机构", "2024/5/7 09:30", "报告",
            listOf(row("空腹血糖", "5.3"), row("幽门螺杆菌抗体", "未检出幽门螺杆菌感染"))), db)
        val mine = db.metrics.filter { it.reportID == "ck-1" }
        // The second save reports 2 rows, and only its two rows remain under ck-1.
        assertEquals(2, saved)
        assertEquals(listOf("空腹血糖" to "5.3", "幽门螺杆菌抗体" to "未检出幽门螺杆菌感染"), mine.map { it.name to it.value })
        // The import's timestamp 2024/5/7 09:30 becomes the day 2024-05-07, zero-padded and
        // without the time.
        assertEquals(setOf("2024-05-07"), mine.map { it.reportDate }.toSet())
        // a long text result without a number doubles as the note; a number has none
        assertEquals(listOf(null, "未检出幽门螺杆菌感染"), mine.map { it.note })
        assertEquals(listOf("normal", "normal"), mine.map { it.statusRaw })
    }

    @Test
    fun parseWithoutTheServerStoresNothing() = runBlocking {
        Stub.point(up = false)
        // Counted first so the final check compares against what Store held just before this call.
        val before = Store.shared.metrics.size
        val result = CheckupImport.ingest(emptyList(), "空腹血糖 7.2 mmol/L 3.9-6.1\n总胆固醇 4.8 mmol/L <5.2")
        assertEquals(0, result.count)
        assertNull(result.reportID)
        assertEquals("网络连接中断，请检查网络后重新上传", result.error)
        assertEquals(before, Store.shared.metrics.size)
    }
}
