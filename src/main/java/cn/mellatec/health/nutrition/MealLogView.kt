/*
 * Shows the diet logs as day sections. Logs of the diet kind are ordered by
 * HealthLogCreatedAtDescendingComparator and grouped by their day string. Each group becomes a
 * dated header over a card of HealthLogRow entries.
 */
package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.query
import cn.mellatec.health.today.HealthLogRow
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.tgBody
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The meal list: diet logs grouped by day, newest day and newest meal first.
@Composable
fun MealLogView() {
    val logs = query { healthLogs.filter { it.kind == LogKind.diet.id }.sortedWith(HealthLogCreatedAtDescendingComparator()) }
    // groupBy keeps the newest-first order both of the days and of the meals inside each day.
    val days = logs.groupBy { it.day }
    Screen("饮食记录", background = ArchivePalette.background) {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // groupBy on an empty list gives an empty map, so the hint appears exactly when no
            // diet logs exist.
            if (days.isEmpty()) {
                Text("还没有饮食记录，记一餐后会按天列在这里。", style = tgBody(14), color = ArchivePalette.secondary)
            }
            days.forEach { (day, meals) ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        LocalDate.parse(day).format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)) + " · ${meals.size} 条",
                        style = tgBody(13, Semibold),
                        color = ArchivePalette.secondary
                    )
                    Column(Modifier.fillMaxWidth().archiveCard(20.dp)) {
                        meals.forEachIndexed { index, log ->
                            if (index > 0) RowDivider(56.dp)
                            HealthLogRow(log)
                        }
                    }
                }
            }
        }
    }
}
