package cn.mellatec.health.prevention

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 预防首页里指向其他功能模块的入口。 */
internal class ModuleLink(
    val title: String,
    val value: String,
    val icon: String,
    val color: Color,
    val destination: @Composable () -> Unit,
)
