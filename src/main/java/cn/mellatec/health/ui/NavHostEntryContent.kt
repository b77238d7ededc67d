package cn.mellatec.health.ui

import androidx.compose.runtime.Composable

/** Shows the root for key 0, otherwise the content of the stack entry with that key. */
internal class NavHostEntryContent(
    private val key: Int,
    private val root: @Composable () -> Unit,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke() {
        // Key 0 is reserved for the root, so stack entries must use other keys.
        if (key == 0) {
            root()
        } else {
            // Draws nothing when no stack entry has this key.
            nav.stack.firstOrNull { it.key == key }?.content?.invoke()
        }
    }
}
