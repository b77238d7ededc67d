package cn.mellatec.health.ui

import androidx.compose.runtime.Composable

/**
 * Runs the content passed to [FullScreen].
 */
internal class FullScreenContent(
    private val content: @Composable () -> Unit,
) {
    /**
     * Content runs in the caller's composition; no layout or modifier is added.
     */
    @Composable
    operator fun invoke() {
        content()
    }
}
