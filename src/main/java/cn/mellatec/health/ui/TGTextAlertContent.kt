package cn.mellatec.health.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Text field decoration of [TGTextAlert]: shows the placeholder while the text is empty,
 * then the inner text field.
 */
internal class TGTextAlertContent(
    private val placeholder: String,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The placeholder is drawn alongside the inner field, not in place of it, so the field
        // stays composed while empty.
        if (text.value.isEmpty()) {
            Text(placeholder, color = TG.inkFaint, style = tgBody(15))
        }
        inner()
    }
}
