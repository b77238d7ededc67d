package cn.mellatec.health.nutrition

import androidx.compose.runtime.Composable
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.FormSection

// One row per current food item, followed by an input row for a new entry.
@Composable
private fun FoodEditSection(
    title: String,
    items: List<FoodItem>,
    nameText: String,
    onChangeNameText: (String) -> Unit,
    note: String,
) {
    FormSection(title) {
        // Loop over a copy, so changes made to the list passed to the rows can't disturb this
        // iteration.
        val snapshot = items.toList()
        snapshot.forEach { item ->
            FormRow { FoodItemEditRow(item, items) }
        }
        // The input row comes last, below every existing item.
        FormRow { FoodInputRow(nameText, onChangeNameText, note, items) }
    }
}
