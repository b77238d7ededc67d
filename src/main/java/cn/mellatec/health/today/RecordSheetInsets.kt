/*
 * A composable provider that returns WindowInsets(0), which is zero pixels on all four sides.
 */
package cn.mellatec.health.today

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

internal object RecordSheetInsets : @Composable () -> WindowInsets {
    @Composable
    override fun invoke(): WindowInsets = WindowInsets(0)
}
