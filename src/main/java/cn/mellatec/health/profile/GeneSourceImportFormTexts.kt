package cn.mellatec.health.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** "该手机号下暂未找到受检人。如手机号变更，请联系客服核实。" 主文色 */
private val noSubjectsText: @Composable RowScope.() -> Unit = {
    Text(
        text = "该手机号下暂未找到受检人。如手机号变更，请联系明远客服核实。",
        color = TG.ink,
        style = tgBody(16),
    )
}

/** "重新查询" sage 主色 */
private val querySubjectsAgainLabel: @Composable RowScope.() -> Unit = {
    Text("重新查询", color = TG.sage, style = tgBody(17))
}

/** "暂未有已完成的基因报告。" 主文色 */
private val noCompletedReportsText: @Composable RowScope.() -> Unit = {
    Text(
        text = "暂未有已完成的基因报告。",
        color = TG.ink,
        style = tgBody(16),
    )
}

/**
 * Same "重新查询" label as querySubjectsAgainLabel, in sage at size 17; the two are separate values,
 * so any change to its wording or style must be made in both.
 */
private val queryReportsAgainLabel: @Composable RowScope.() -> Unit = {
    Text("重新查询", color = TG.sage, style = tgBody(17))
}

/** 表单里的说明行：主文色，同 noCompletedReportsText。 */
@Composable
internal fun RowScope.FormEmptyText(text: String) {
    Text(text = text, color = TG.ink, style = tgBody(16))
}

/** 表单里的操作行文字：sage 主色，同 queryReportsAgainLabel。 */
@Composable
internal fun RowScope.FormFooterButton(text: String) {
    Text(text, color = TG.sage, style = tgBody(17))
}
