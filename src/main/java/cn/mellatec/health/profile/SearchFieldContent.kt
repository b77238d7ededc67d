/*
 * Binds a single text row to searchState. The row shows the current value and writes each edit
 * straight back, so anything reading searchState sees the new text on recomposition.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Form section body: the organization/province search field. */
internal class SearchFieldContent(
    private val searchState: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        TextRow(
            searchState.value,
            { searchState.value = it },
            "搜索机构或省份", KeyboardType.Text, true, false
        )
    }
}
