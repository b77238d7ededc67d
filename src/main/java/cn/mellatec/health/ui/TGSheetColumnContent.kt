package cn.mellatec.health.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Column content of [TGSheet], run in the sheet's column scope.
 */
internal class TGSheetColumnContent(
    private val content: @Composable ColumnScope.() -> Unit,
    private val column: ColumnScope,
) {
    @Composable
    operator fun invoke() {
        // Calling it as an extension gives the content the sheet's ColumnScope, such as weight.
        column.content()
    }
}
