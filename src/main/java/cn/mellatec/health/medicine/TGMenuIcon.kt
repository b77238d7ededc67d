/*
 * Draws a named menu icon through SFIcon at a fixed 18 dp in the caller's color.
 */
package cn.mellatec.health.medicine

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ui.SFIcon

@Composable
internal fun TGMenuIcon(ic: String, color: Color) {
    SFIcon(ic, color, 18.dp)
}
