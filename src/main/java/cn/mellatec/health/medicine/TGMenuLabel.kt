/*
 * Renders a menu label as plain Text in the caller's color, with no click handling of its own.
 */
package cn.mellatec.health.medicine

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.mellatec.health.ui.tgBody

/** 菜单项文字（16 号字） */
@Composable
internal fun TGMenuLabel(label: String, color: Color) {
    Text(label, color = color, style = tgBody(16))
}
