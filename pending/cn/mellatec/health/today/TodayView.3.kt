package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.CardBox
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// Shows the day's health records, or an empty-state card with quick-entry chips.
// Long-pressing a record opens a sheet to delete it.
@Composable
private fun TodayRecordList(records: List<HealthLog>, modifier: Modifier, onQuick: (LogKind) -> Unit) {
    val store = Store.shared
    // Holds the record awaiting delete confirmation; null means no sheet is shown. It is
    // remembered across recompositions, so the sheet survives list updates.
    var deletingLog by remember { mutableStateOf<HealthLog?>(null) }

    if (records.isEmpty()) {
        CardBox(modifier) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "睡得怎么样、心情、哪里不舒服、量的血压…随手记一下，小真帮你整理。",
                    color = TG.inkMed,
                    style = tgBody(13).copy(lineHeight = 19.sp),
                )
                // Scrolls horizontally so a long chip row stays on one line instead of wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The quick-entry chips offer every quick kind except med.
                    for (kind in LogKind.quick.filter { it != LogKind.med }) {
                        Row(
                            modifier = Modifier
                                .background(kind.color.copy(alpha = 0.11f), CircleShape)
                                .tap { onQuick(kind) }
                                .padding(horizontal = 11.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            SFIcon(kind.icon, kind.color, 13.dp)
                            Text(kind.label, color = kind.color, style = tgBody(13, Medium))
                        }
                    }
                }
            }
        }
    } else {
        CardBox(modifier) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                for ((i, r) in records.withIndex()) {
                    // Dividers go only between rows, never above the first, inset by 56dp.
                    if (i > 0) RowDivider(56.dp)
                    // combinedClickable needs an onClick, so an empty one is passed; long-press is
                    // the only gesture that does anything.
                    HealthLogRow(
                        r,
                        false,
                        Modifier.combinedClickable(
                            onLongClick = { deletingLog = r },
                            onClick = {},
                        ),
                    )
                }
            }
        }
    }

    // The sheet stays up while deletingLog is non-null; onDismiss resets it to null.
    deletingLog?.let { log ->
        ActionSheet(
            title = "删除这条记录？",
            message = "${log.title} ${log.valueText}",
            buttons = listOf(
                DialogButton("删除这条记录", DialogButton.Role.destructive) {
                    // Removes the exact record captured at long-press time, then persists the list
                    // right away with save().
                    store.healthLogs.remove(log); store.save()
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
            onDismiss = { deletingLog = null },
        )
    }
}
