package cn.mellatec.health.today

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.ai.sourceLabel
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.Workout
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.SoftButton
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.ZhenAvatar
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// Shows the parsed log result: an optional red-flag warning, the recorded entries with diet hints,
// then the reply and the follow-up actions.
@Composable
private fun ResultView(
    result: LogParseResult,
    dueMeds: List<MedDoseLog>,
    todayWorkouts: List<Workout>,
    skipped: List<Pair<HealthLog, Workout>>,
    confirmedMeds: List<Medication>,
    plan: NutritionPlan?,
    onDismissSkip: (Int) -> Unit,
    onUndo: () -> Unit,
    onDeepChat: () -> Unit,
    onFinish: () -> Unit,
    onAnother: () -> Unit,
) {
    val context = LocalContext.current

    // The warning block shows only when the parse returned a red flag, and it appears above the
    // recorded rows.
    result.redFlag?.let { flag ->
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth().background(TG.terraTint, RoundedCornerShape(18.dp)).padding(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon("exclamationmark.triangle.fill", tint = TG.terracotta, size = 16.dp)
                Text("请留意", style = tgBody(15, Bold), color = TG.terracotta)
            }
            Text(flag.message, style = tgBody(14).copy(lineHeight = 20.sp), color = TG.terracotta)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .background(Color.White, CircleShape)
                    .tap {
                        // ACTION_DIAL only opens the dialer with the number filled in and leaves
                        // placing the call to the user, so no call permission is needed.
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:120"))
                        )
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                SFIcon("phone.fill", size = 14.dp, tint = TG.terracotta)
                Text("拨打 120", style = tgBody(14, Semibold), color = TG.terracotta)
            }
        }
    }

    val advices = buildList {
        val todayDietItems = result.entries
            .filter { it.kind == "diet" }
            .flatMap { it.items.ifEmpty { listOf(it.valueText) } }
        // With no diet entries there are no advice lines at all, even when there is no plan.
        if (todayDietItems.isNotEmpty()) {
            when {
                plan == null -> add("生成营养指导的饮食清单后，吃到推荐食物会加分")
                else -> {
                    // Each recommended match adds its own "+15" line, while all avoided foods
                    // share a single line.
                    val (rec, avoid) = DietScore.matches(todayDietItems, plan)
                    addAll(rec.map { "+15 ${it.emoji} ${it.name}（多吃）" })
                    if (avoid.isNotEmpty()) {
                        val names = avoid.joinToString("、") { it.name }
                        add("${names}在「少吃」里，下一顿少一点就好")
                    }
                }
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)),
    ) {
        // Entries get a divider only between each other. Every later row always draws its divider
        // first, because it follows the entries.
        result.entries.forEachIndexed { i, e ->
            if (i > 0) RowDivider(indent = 56.dp)
            HealthLogRow(e, false)
        }
        dueMeds.forEach { m ->
            RowDivider(indent = 56.dp)
            // A medication missing from confirmedMeds leaves the name blank, but the line still
            // shows the dose time.
            val medName = confirmedMeds.firstOrNull { it.uid == m.medUID }?.name ?: ""
            InfoLine("checkmark.circle.fill", ArchivePalette.accent, "已为你打卡：${m.time} $medName")
        }
        advices.forEach { a ->
            RowDivider(indent = 56.dp)
            // Icon and tint are chosen from the "+" prefix, which only the recommended-food lines
            // carry. Any new advice text must not start with "+" unless it is a bonus.
            val tint = if (a.startsWith("+")) GeneHealthArea.nutrition.color else TG.amber
            InfoLine(if (a.startsWith("+")) "plus.circle.fill" else "info.circle.fill", tint, a)
        }
        todayWorkouts.forEach { w ->
            RowDivider(indent = 56.dp)
            InfoLine("checkmark.circle.fill", ArchivePalette.accent, "已计入本周运动：${w.activity} ${w.minutes} 分钟")
        }
        // onDismissSkip gets the position in skipped, so the caller must resolve it against the
        // same list order.
        skipped.forEachIndexed { idx, s ->
            RowDivider(indent = 56.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            ) {
                Box(modifier = Modifier.width(32.dp), contentAlignment = Alignment.TopStart) {
                    SFIcon("equal.circle.fill", tint = GeneHealthArea.fitness.color, size = 18.dp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // first is not read here. Only the already-recorded workout in second is
                    // described.
                    Text(
                        "今天已记过${s.second.activity} ${s.second.minutes} 分钟（${s.second.sourceLabel}），没有重复计入",
                        style = tgBody(13).copy(lineHeight = 18.sp),
                        color = ArchivePalette.secondary,
                    )
                    Text(
                        "这是另一次，也计入",
                        style = tgBody(13, Semibold),
                        color = ArchivePalette.accent,
                        modifier = Modifier.tap { onDismissSkip(idx) },
                    )
                }
            }
        }
    }

    // The avatar row is left out entirely when the reply is empty.
    if (result.reply.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ZhenAvatar(size = 30.dp)
            Text(result.reply, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SoftButton("撤销", modifier = Modifier.weight(1f), sf = "arrow.uturn.backward", onClick = onUndo)
        SoftButton("想深入聊聊", modifier = Modifier.weight(1f), sf = "bubble.left.and.bubble.right", onClick = onDeepChat)
    }
    MedPrimaryButton("完成", onClick = onFinish)
    Text(
        text = "再记一条",
        style = tgBody(14, Medium),
        color = ArchivePalette.accent,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().tap { onAnother() },
    )
}
