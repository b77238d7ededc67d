package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** "没有找到可查询的体检机构。请确认手机号与姓名和体检时登记的一致。" 主文色 */
private val noCheckupOrganizationsText: @Composable RowScope.() -> Unit = {
    Text(
        text = "没有找到可查询的体检机构。请确认手机号与姓名和体检时登记的一致。",
        color = TG.ink,
        style = tgBody(16),
    )
}

/** 把上面的提示放进一行 FormRow（首参数为 false）。 */
internal val noCheckupOrganizationsContent: @Composable ColumnScope.() -> Unit = {
    FormRow(false) { noCheckupOrganizationsText() }
}
