package cn.mellatec.health.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Renders the icon registered under [name] in [SF], sized to [size]. */
@Composable
fun SFIcon(name: String, tint: Color, size: Dp = 16.dp, modifier: Modifier = Modifier) {
    // A null contentDescription leaves the icon without a spoken label, so screen readers skip it.
    Icon(SF.icon(name), contentDescription = null, tint = tint,
        modifier = modifier.size(size))
}
