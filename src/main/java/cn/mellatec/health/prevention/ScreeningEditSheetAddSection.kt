/*
 * Adds a new screening to the caller's editable list of screening items from a single text field.
 * The caller owns both the typed text and the list, so an added item shows up wherever that list
 * is drawn. Tapping the label builds the item from the current text and then empties the field.
 */
package cn.mellatec.health.prevention

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import cn.mellatec.health.data.ScreeningItem
import cn.mellatec.health.medicine.MedTextField
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

@Composable
internal fun ColumnScope.ScreeningEditSheetAddSection(
    newName: MutableState<String>,
    items: SnapshotStateList<ScreeningItem>,
) {
    // The row has no divider beneath it.
    FormRow(showDivider = false) { ScreeningEditSheetAddRow(newName, items) }
}

@Composable
private fun RowScope.ScreeningEditSheetAddRow(
    newName: MutableState<String>,
    items: SnapshotStateList<ScreeningItem>,
) {
    MedTextField(
        value = newName.value,
        onChange = { newName.value = it },
        placeholder = "如：甲状腺彩超",
        modifier = Modifier.weight(1f),
        style = tgBody(17),
    )
    // Whitespace-only input counts as blank, so "  " disables the tap and draws the label in the
    // faint ink colour instead of the accent.
    val canAdd = newName.value.isNotBlank()
    Text(
        "添加",
        modifier = Modifier.tap(enabled = canAdd) {
            // The name is trimmed, but keywords keep the text exactly as typed.
            items.add(
                ScreeningItem(
                    name = newName.value.trim(),
                    keywords = listOf(newName.value),
                ),
            )
            // Emptying the field makes canAdd false on the next recomposition, so the label stays
            // faint until new text is typed.
            newName.value = ""
        },
        color = if (canAdd) ArchivePalette.accent else TG.inkFaint,
        style = tgBody(17),
    )
}
