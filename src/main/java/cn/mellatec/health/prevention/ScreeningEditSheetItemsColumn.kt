/*
 * Draws every screening in the caller's working list as a form row with a remove control, its name
 * and its repeat interval. Removing changes the caller's SnapshotStateList directly, so the rows
 * recompose from the updated list.
 */
package cn.mellatec.health.prevention

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.PreventionSchedule
import cn.mellatec.health.data.ScreeningItem
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

@Composable
internal fun ColumnScope.ScreeningEditSheetItemsColumn(items: SnapshotStateList<ScreeningItem>) {
    // Rows are built from a copy of the list taken during composition. All rows except the last
    // get a divider, so with three items only indices 0 and 1 show one.
    items.toList().forEachIndexed { index, item ->
        FormRow(showDivider = index < items.size - 1) { ScreeningItemContent(items, item, index) }
    }
}

// One screening in the edit sheet: − removes it from the working list, then its name and interval.
@Composable
private fun RowScope.ScreeningItemContent(items: SnapshotStateList<ScreeningItem>, item: ScreeningItem, index: Int) {
    // The index is the item's position when the row was composed, and the tap removes whatever
    // item sits at that position.
    SFIcon("minus.circle.fill", TG.terracotta, 20.dp, Modifier.tap { items.removeAt(index) })
    Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(item.name, color = ArchivePalette.ink, style = tgBody(17))
        // The interval text comes from the item's month count and is drawn smaller, in the
        // secondary colour, beneath the name.
        Text(PreventionSchedule.intervalText(item.intervalMonths), color = ArchivePalette.secondary, style = tgBody(12))
    }
}
