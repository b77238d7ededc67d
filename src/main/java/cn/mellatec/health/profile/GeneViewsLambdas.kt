package cn.mellatec.health.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** 搜索入口行：sage 放大镜图标 + "搜索全部检测结果" + inkFaint 右箭头。 */
private val lambda1: @Composable RowScope.() -> Unit = {
    SFIcon("magnifyingglass", TG.sage, 18.dp)
    Spacer(Modifier.width(10.dp))
    Text(
        text = "搜索全部检测结果",
        color = TG.ink,
        style = tgBody(17),
        modifier = Modifier.weight(1f),
    )
    SFIcon("chevron.right", TG.inkFaint, 14.dp)
}
