package cn.mellatec.health.onboarding

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import cn.mellatec.health.ui.TG

/** 开关：开为 sage 轨道，关为浅灰轨道，拇指白色。 */
@Composable
fun TGSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Switch(
        checked, onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = TG.white,
            checkedTrackColor = TG.sage,
            checkedBorderColor = TG.sage,
            uncheckedThumbColor = TG.white,
            uncheckedTrackColor = TG.border,
            uncheckedBorderColor = TG.border,
        ),
    )
}
