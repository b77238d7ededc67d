package cn.mellatec.health.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** Form row body shown when the chosen organization has no reports for the name. */
private class EmptyMessageContent(
    private val trimmedName: String
) {
    @Composable
    operator fun RowScope.invoke() {
        // The name is inserted unchanged between fixed text, with body style at size 16.
        Text(
            "该机构下没有找到${trimmedName}的体检报告。可以返回换一个机构试试。",
            color = TG.ink, style = tgBody(16)
        )
    }
}
