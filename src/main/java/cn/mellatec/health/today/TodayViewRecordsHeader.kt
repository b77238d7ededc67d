/*
 * Composable row-slot content that shows how many records today has, or nothing when there are
 * none.
 */
package cn.mellatec.health.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tgBody

internal class TodayViewRecordsHeader(
    private val todayRecords: List<HealthLog>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope
    ) {
        // With no records, no Text is emitted instead of a zero count; five records render as "5
        // 条".
        if (todayRecords.isNotEmpty()) {
            Text(
                text = "${todayRecords.size} 条",
                color = TG.inkSoft,
                style = tgBody(12, Medium)
            )
        }
    }
}
