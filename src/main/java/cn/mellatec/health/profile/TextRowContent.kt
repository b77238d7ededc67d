/*
 * Shows faint placeholder text when the value is empty, then always renders the given inner
 * content.
 */
package cn.mellatec.health.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** 占位文字渲染 */
internal class TextRowContent(
    private val value: String,
    private val placeholder: String,
) {
    @Composable
    fun Content(inner: @Composable () -> Unit) {
        if (value.isEmpty()) {
            Text(placeholder, color = TG.inkFaint, style = tgBody(17))
        }
        // Runs whether or not the placeholder was drawn.
        inner()
    }
}
