package cn.mellatec.health.prevention

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.mellatec.health.data.ScreeningItem
import cn.mellatec.health.ui.FormRow

@Composable
internal fun ColumnScope.ScreeningEditSheetItemsColumn(items: SnapshotStateList<ScreeningItem>) {
    // Iterate over a copy so changes to items during composition don't disturb this loop; the last
    // row gets no divider.
    items.toList().forEachIndexed { index, item ->
        FormRow(showDivider = index < items.size - 1) { ScreeningItemContent(items, item, index) }
    }
}
