package cn.mellatec.health.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

internal object TGSheetInsets {
    /**
     * Zero on all four sides, so the sheet gets no system-bar padding.
     */
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
