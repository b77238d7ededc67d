package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

// 结论卡片的内容：展示结论详情
internal fun conclusionCardContent(
    conclusions: List<CheckupInsight.Conclusion>,
    date: String
): @Composable () -> Unit = {
    ConclusionDetailView(conclusions = conclusions, date = date)
}
