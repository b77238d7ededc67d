package cn.mellatec.health.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder

internal class NavHostAnimatedContent(
    private val holder: SaveableStateHolder,
    private val root: @Composable () -> Unit,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, key: Int) {
        // Keying saved state by entry key keeps each screen's state separate, restoring it when
        // that key shows again.
        holder.SaveableStateProvider(key) {
            NavHostEntryContent(key, root, nav)()
        }
    }
}
