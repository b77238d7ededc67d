package cn.mellatec.health.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Zero on all four sides, so the action sheet gets no system-bar padding.
 */
internal object ActionSheetInsets {
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
