package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

import cn.mellatec.health.ai.CheckupHistory

// 体检档案的 content：渲染一份体检报告详情
internal fun reportDetailContent(rep: CheckupHistory.Report): @Composable () -> Unit = {
    CheckupReportDetailView(rep)
}
