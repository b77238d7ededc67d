/*
 * Builds the fitness tab from two reads: the newest active plan and all workouts. From these,
 * FitnessSchedule derives the week's progress on every recomposition. With no plan, a card invites
 * making one. With a plan, the screen shows the progress card, today's check-off rows for daily
 * plans, and the plan's contents. The workout list always ends the screen and offers the Health
 * Connect permission request, whose result goes to onHealthPermissionResult in a coroutine. A
 * local planning flag opens FitnessPlanFlow, and SessionCheckRow edits Store.shared.workouts and
 * saves directly.
 */
package cn.mellatec.health.fitness

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.WeekProgress
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.query
import cn.mellatec.health.data.toLocalDate
import cn.mellatec.health.data.toLocalDateTime
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.CardBox
import cn.mellatec.health.ui.CheckCircle
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SectionHeader
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// Fitness screen for the newest active plan: the week's progress, today's sessions to check off,
// the workouts on record (Health Connect included) and the way into FitnessPlanFlow.
@Composable
fun FitnessHomeView() {
    // The same plan the Today tab and the reminders use: the newest active one.
    val plan = query { fitnessPlans.filter { it.active }.maxByOrNull { it.createdAt } }
    // Ordered by WorkoutStartDescending. WorkoutList shows the first 20 entries in this order, and
    // SessionCheckRow picks its bound record with firstOrNull over it, so this order decides which
    // entries are seen.
    val workouts = query { workouts.sortedWith(WorkoutStartDescending) }
    // plan may be null here, and progress is recomputed from plan and workouts on each
    // recomposition rather than kept.
    val progress = FitnessSchedule.progress(plan, workouts)
    // True while FitnessPlanFlow is open. The 调整 action and the empty-card button set it, and the
    // flow's callback clears it.
    var planning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Health Connect 系统授权框；结果交给 HealthSync，授权后随即同步
    val healthPermission = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted -> scope.launch { onHealthPermissionResult(granted) } }
    // Keyed on Unit, so the sync runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { HealthSync.sync() }

    // The 调整 trailing action exists only when there is a plan. Without one, the empty card's
    // button is the only way into planning.
    Screen(
        GeneHealthArea.fitness.title,
        background = ArchivePalette.background,
        trailing = plan?.let { { BarText("调整", color = ArchivePalette.accent) { planning = true } } },
    ) {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            if (plan == null) {
                Column(
                    modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("还没有运动计划", style = tgTitle(20), color = ArchivePalette.ink)
                    Text(GeneHealthArea.fitness.purpose,
                        style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.secondary)
                    MedPrimaryButton("制定运动计划", sf = "sparkles") { planning = true }
                }
            } else {
                ProgressCard(plan, progress)
                // The check-off list for today is offered only for daily plans. Other plans show
                // just progress and contents.
                if (plan.isDaily) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionHeader("今日安排")
                        val today = FitnessSchedule.todaySessions(plan)
                        // An empty session list for today is treated as a rest day.
                        if (today.isEmpty()) {
                            Text("今天是休息日", style = tgBody(14), color = ArchivePalette.secondary)
                        } else {
                            CardBox {
                                today.forEachIndexed { i, session ->
                                    if (i > 0) RowDivider(66.dp)
                                    SessionCheckRow(session, workouts)
                                }
                            }
                        }
                    }
                }
                PlanSessions(plan)
            }
            // Shown with or without a plan. The connect link launches the system permission dialog
            // for HealthSync.permissions.
            WorkoutList(workouts) { healthPermission.launch(HealthSync.permissions) }
        }
    }
    // Drawn after Screen while planning is true, with the current plan or null for a new one. The
    // callback closes it.
    if (planning) FitnessPlanFlow(plan) { planning = false }
}

/** 今日的一项安排：点按打卡（记一条绑定它的运动），再点撤销这条打卡。 */
@Composable
fun SessionCheckRow(session: PlanSession, workouts: List<Workout>) {
    // Read on every composition, so the day being checked is the current one at each
    // recomposition.
    val today = LocalDate.now()
    // Done also counts a similar workout of the day, such as one synced from Health Connect.
    val done = FitnessSchedule.isDone(session, today, workouts)
    // checked is only a record tied to this session by planSessionID that started today. done can
    // be true without it.
    val checked = workouts.firstOrNull { it.planSessionID == session.id && it.start.toLocalDate() == today }
    Row(
        modifier = Modifier.fillMaxWidth().tap {
            // A bound record from today is removed, which undoes the check-off. Otherwise a new
            // bound Workout is added only when the session is not already done. If done comes from
            // some other workout, nothing changes. save runs in every case.
            val store = Store.shared
            if (checked != null) store.workouts.remove(checked)
            else if (!done) store.workouts.add(
                Workout(session.activity, session.kind, session.minutes, session.intensity, planSessionID = session.id)
            )
            store.save()
        }.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(38.dp).background(tone.copy(alpha = 0.11f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            SFIcon(FitActivity.icon(session.activity, session.kind), tone, 20.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("${session.activity} ${session.minutes} 分钟", style = tgBody(15, Medium), color = TG.ink)
            // Joins the time and the intensity label with " · " and drops empty parts, so with no
            // time only the label shows.
            Text(
                listOf(session.time, FitIntensity.of(session.intensity).label).filter { it.isNotEmpty() }.joinToString(" · "),
                style = tgBody(12), color = TG.inkMed,
            )
        }
        // Shows done, not checked. A session covered by a similar workout appears ticked, but
        // tapping it cannot undo that.
        CheckCircle(done)
    }
}

/** 本周进度：加权分钟、力量次数、活动日与建议。 */
@Composable
private fun ProgressCard(plan: FitnessPlan, progress: WeekProgress) {
    Column(
        modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(plan.title.ifEmpty { "运动计划" }, style = tgBody(15, Semibold), color = ArchivePalette.ink)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${progress.minutes}", style = tgTitle(26), color = ArchivePalette.ink)
            Text("/ ${progress.minutesTarget} 分钟", modifier = Modifier.padding(bottom = 4.dp),
                style = tgBody(13), color = ArchivePalette.secondary)
            Spacer(Modifier.weight(1f))
            // The strength count is hidden unless the plan sets a strength target above 0.
            if (progress.strengthTarget > 0) {
                Text("力量 ${progress.strength}/${progress.strengthTarget} 次", modifier = Modifier.padding(bottom = 4.dp),
                    style = tgBody(13, Medium), color = ArchivePalette.secondary)
            }
        }
        Box(Modifier.fillMaxWidth().height(8.dp).background(tone.copy(alpha = 0.12f), CircleShape)) {
            // The inner bar's width is progress.fraction of the track, so 0.5 fills half of it.
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress.fraction.toFloat()).background(tone, CircleShape))
        }
        // 本周动过（10 分钟以上）的日子
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FitActivity.weekdayNames.forEachIndexed { index, name ->
                val on = (index + 1) in progress.activeDays
                Box(
                    modifier = Modifier.weight(1f).height(28.dp)
                        .background(if (on) tone else TG.cream, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(name, style = tgBody(12), color = if (on) Color.White else ArchivePalette.secondary)
                }
            }
        }
        Text(FitnessSchedule.suggestion(plan, progress), style = tgBody(13).copy(lineHeight = 19.sp),
            color = ArchivePalette.secondary)
        // Shown when there is a step target or any steps today, and the target suffix appears only
        // with a target. With dailySteps 8000 and 3200 steps the line reads 今日步数 3200 / 8000. With
        // a target of 0 it reads just 今日步数 3200.
        if (plan.dailySteps > 0 || HealthSync.stepsToday > 0) {
            Text("今日步数 ${HealthSync.stepsToday}" + if (plan.dailySteps > 0) " / ${plan.dailySteps}" else "",
                style = tgBody(13, Medium), color = ArchivePalette.ink)
        }
    }
}

/** 计划里的各项运动与注意事项。 */
@Composable
private fun PlanSessions(plan: FitnessPlan) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("计划内容")
        Column(
            modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            plan.sessions.forEach { s ->
                val days = if (s.weekdays.isEmpty()) "" else "周" + s.weekdays.joinToString("、") { FitActivity.weekdayNames[it - 1] }
                // Empty parts drop out before joining, so a session with no days or time yields a
                // shorter line without stray separators.
                Text(
                    listOf("${s.activity} ${s.minutes} 分钟", FitIntensity.of(s.intensity).label, days, s.time)
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    style = tgBody(14), color = ArchivePalette.ink,
                )
            }
            // The cautions follow all the sessions inside the same card.
            plan.cautions.forEach { Text(it, style = tgBody(12).copy(lineHeight = 17.sp), color = ArchivePalette.secondary) }
        }
    }
}

/** 运动记录（新到旧），含 Health Connect 同步来的；未询问过授权时提供连接入口。 */
@Composable
private fun WorkoutList(workouts: List<Workout>, onConnect: () -> Unit) {
    // Remembered so the formatter is built once rather than on each recomposition. It prints month
    // and day in Chinese units with 24-hour time.
    val format = remember { DateTimeFormatter.ofPattern("M月d日 HH:mm") }
    // Records absorbed as duplicates of a synced one are left out, as in the week's progress.
    val shown = workouts.filter { it.duplicateOf.isEmpty() }.take(20)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("运动记录") {
            // The link shows only where Health Connect is available and permission has not yet
            // been asked.
            if (HealthSync.available && !HealthSync.asked) {
                Text("连接健康数据", style = tgBody(13, Medium), color = ArchivePalette.accent,
                    modifier = Modifier.tap(onClick = onConnect))
            }
        }
        if (shown.isEmpty()) {
            Text("还没有运动记录", style = tgBody(14), color = ArchivePalette.secondary)
        } else {
            CardBox {
                shown.forEachIndexed { i, w ->
                    if (i > 0) RowDivider(16.dp)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SFIcon(FitActivity.icon(w.activity, w.kind), tone, 18.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("${w.activity} ${w.minutes} 分钟", style = tgBody(15, Medium), color = TG.ink)
                            Text(w.start.toLocalDateTime().format(format) + " · " + FitIntensity.of(w.intensity).label,
                                style = tgBody(12), color = TG.inkMed)
                        }
                        // Only records whose source is exactly the string healthkit get the synced
                        // tag.
                        if (w.source == "healthkit") Text("健康同步", style = tgBody(11), color = TG.inkSoft)
                    }
                }
            }
        }
    }
}
