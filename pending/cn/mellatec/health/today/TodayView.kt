package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.AssessStore
import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.ai.CheckupUpload
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.ai.ProfileService
import cn.mellatec.health.ai.TaskEngine
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.query
import cn.mellatec.health.medicine.TodayDoseList
import cn.mellatec.health.notify.LocalNotify
import cn.mellatec.health.notify.MedReminder
import cn.mellatec.health.ui.CardBox
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.LocalTabBarInset
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.SectionHeader
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.WhiteCard
import cn.mellatec.health.ui.ZhenAvatar
import cn.mellatec.health.ui.cardShadow
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun TodayView() {
    val db = Store.shared
    val nav = LocalNav.current
    val tasks = query { tasks.sortedBy { t -> t.createdAt } }
    val metrics = query { metrics.toList() }
    val meds = query { meds.sortedBy { m -> m.name } }
    val doseLogs = query { doseLogs.toList() }
    // Newest first, so today's records keep that order after filtering.
    val records = query { healthLogs.sortedByDescending { r -> r.createdAt } }
    // This picks the most recently created active plan. It is null when none is active, and then
    // the fitness section is skipped.
    val activeFitness = query { fitnessPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    val workouts = query { workouts.sortedByDescending { w -> w.createdAt } }
    val activeNutrition = query { nutritionPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    // This holds the pending record sheet launch. Null means no sheet is shown.
    var quick by remember { mutableStateOf<RecordLaunch?>(null) }
    var topicHidden by remember { mutableStateOf(false) }
    val tabBarInset = LocalTabBarInset.current

    // 主动话题
    val topic = ProactiveEngine.current(tasks, AssessStore.cards)
    // The topic is hidden either by the local flag, which resets when this view leaves
    // composition, or by the engine's snooze for today.
    val showTopic = !topicHidden && !ProactiveEngine.isSnoozedToday
    // Both lists keep the createdAt order from the query. Recurring tasks feed the done counter;
    // one-time tasks are listed under 近期待办.
    val dailyTasks = tasks.filter { it.recurring }
    val oneTime = tasks.filter { !it.recurring }
    val today = MedSchedule.dayKey()
    // 今日服药槽位与当日服药记录
    val doseSlots = MedSchedule.slots(meds)
    // Only the dose list uses today's logs. DietSection below receives the full doseLogs and
    // records.
    val todayDoseLogs = doseLogs.filter { it.day == today }
    val todayRecords = records.filter { it.day == today }
    // A slot counts as taken when MedSchedule.log finds a matching entry among today's logs. For
    // example, 3 slots with 2 matched logs show "2/3 已服".
    val dosesTaken = doseSlots.count { MedSchedule.log(it, todayDoseLogs) != null }
    val hour = LocalTime.now().hour
    // 05:00–11:59 is morning and 12:00–17:59 is afternoon. Everything else, including 00:00–04:59,
    // is evening.
    val greeting = when {
        hour in 5 until 12 -> "早上好"
        hour in 12 until 18 -> "下午好"
        else -> "晚上好"
    }

    // Runs once when the view enters composition. The checkup and gene signals are assigned before
    // AssessStore.load() so that load sees them. dailyReset comes before save and
    // LocalNotify.reschedule, so the stored tasks and the notifications both reflect the reset.
    LaunchedEffect(Unit) {
        // 载入评估数据，再刷新任务、提醒并与云端同步
        AssessStore.checkup = CheckupUpload.from(CheckupHistory.latest(db.metrics))
        AssessStore.geneSignalsRaw = db.healthProfiles.firstOrNull()?.geneSignalsJSON
        AssessStore.load()
        // Task sync is skipped when no metrics are recorded yet.
        if (db.metrics.isNotEmpty()) TaskEngine.sync(AssessStore.cards)
        TaskEngine.dailyReset(db.tasks)
        db.save()
        LocalNotify.reschedule(db.tasks)
        HealthSync.sync()
        MedReminder.reschedule()
        ProfileService.refineIfNeeded()
    }
    // Re-runs whenever AssessStore.lastGeneratedAt changes. Unlike the one-shot effect, it also
    // requires non-empty cards before calling TaskEngine.sync.
    LaunchedEffect(AssessStore.lastGeneratedAt) {
        if (db.metrics.isNotEmpty() && AssessStore.cards.isNotEmpty()) TaskEngine.sync(AssessStore.cards)
    }

    Box(Modifier.fillMaxSize().background(TG.cream)) {
        // The bottom padding of 16 + 66 dp plus tabBarInset keeps the last rows scrollable above
        // the record bar, which is drawn over this column.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()
                .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 16.dp + 66.dp + tabBarInset)
        ) {
            // Header
            Row(Modifier.padding(bottom = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Locale.CHINA makes EEEE render the Chinese weekday, e.g. "3月5日 星期三".
                    Text(LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)), style = tgBody(13), color = TG.inkSoft)
                    Text(greeting + " 👋", style = tgTitle(24), color = TG.ink)
                }
                Box(Modifier.size(40.dp).background(TG.border, CircleShape).tap { nav.push { ProfileView() } }, contentAlignment = Alignment.Center) { SFIcon("person.crop.circle", TG.inkMed, 28.dp) }
            }

            // 主动话题
            if (showTopic) {
                WhiteCard(Modifier.fillMaxWidth().padding(bottom = 18.dp).cardShadow(RoundedCornerShape(20.dp)), radius = 20.dp, padding = 18.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        ZhenAvatar(36.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("小真 · 刚刚", style = tgBody(11), color = TG.inkSoft)
                            Text(topic.text, style = tgBody(14).copy(lineHeight = 20.sp), color = TG.ink)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // weight(1f) gives every reply an equal share of the row.
                        topic.replies.forEach { reply ->
                            Box(
                                Modifier.weight(1f)
                                    .background(if (reply.filled) TG.sage else Color.Transparent, RoundedCornerShape(12.dp))
                                    .border(1.5.dp, if (reply.filled) Color.Transparent else TG.border, RoundedCornerShape(12.dp))
                                    .tap { handleReply(reply) }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(reply.title, style = tgBody(14, if (reply.filled) Medium else FontWeight.Normal), color = if (reply.filled) Color.White else TG.inkMed)
                            }
                        }
                    }
                }
            }

            // 今日用药
            if (doseSlots.isNotEmpty()) {
                SectionHeader("今日用药", Modifier.padding(bottom = 10.dp), trailing = {
                    Row(Modifier.tap { nav.push { MedicineTabView() } }, verticalAlignment = Alignment.CenterVertically) {
                        // This turns sage only when every slot is taken. Zero slots cannot reach
                        // here, because the section needs a non-empty slot list.
                        val c = if (dosesTaken == doseSlots.size) TG.sage else TG.inkSoft
                        Text("$dosesTaken/${doseSlots.size} 已服", style = tgBody(12, Medium), color = c)
                        SFIcon("chevron.right", c, 12.dp)
                    }
                })
                CardBox(Modifier.padding(bottom = 18.dp)) {
                    Box(Modifier.padding(vertical = 4.dp)) {
                        TodayDoseList(doseSlots, todayDoseLogs)
                    }
                }
            }

            // 运动
            activeFitness?.let { FitnessSection(it, workouts, Modifier.padding(bottom = 18.dp)) }
            // 饮食
            activeNutrition?.let {
                DietSection(
                    it,
                    records,
                    meds,
                    doseLogs,
                    Modifier.padding(bottom = 18.dp),
                    onAdd = { quick = RecordLaunch(LogKind.diet) },
                )
            }

            // 今天的记录
            SectionHeader("今天的记录", Modifier.padding(bottom = 10.dp), trailing = {
                Row(verticalAlignment = Alignment.CenterVertically) { Text("今天的记录", style = tgBody(12, Medium), color = TG.inkSoft) }
            })
            // Tapping a record kind opens the sheet preset to that kind.
            TodayRecordList(todayRecords, Modifier.padding(bottom = 18.dp)) { quick = RecordLaunch(it) }

            // 今日任务
            val doneCount = dailyTasks.count { it.done }
            // The counter is omitted when there are no recurring tasks, so "0/0 完成" never shows.
            SectionHeader("今日任务", Modifier.padding(bottom = 10.dp), trailing = {
                if (dailyTasks.isNotEmpty()) Text("$doneCount/${dailyTasks.size} 完成", style = tgBody(12, Medium), color = if (doneCount == dailyTasks.size) TG.sage else TG.inkSoft)
            })
            // The placeholder appears only when both lists are empty. With only one-time tasks,
            // this section shows no rows and the tasks appear under 近期待办.
            if (dailyTasks.isEmpty() && oneTime.isEmpty()) {
                CardBox {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("还没有今日任务 —— 待定制", style = tgBody(14, Semibold), color = TG.ink)
                        Text("先去做「体质评估」，完成 16 项体质后才生成；健康档案（基因）会让它更懂你", style = tgBody(13), color = TG.inkSoft, maxLines = 2, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
            } else {
                dailyTasks.forEach { TaskRow(it) }
            }

            // 近期待办
            if (oneTime.isNotEmpty()) {
                Row(Modifier.padding(top = 16.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    SFIcon("calendar", TG.mistBlue, 13.dp)
                    Text("近期待办", style = tgBody(13, Semibold), color = TG.inkMed)
                }
                oneTime.forEach { TaskRow(it) }
            }
        }

        // 顶部状态栏遮罩
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().background(TG.cream.copy(alpha = 0.96f)).statusBarsPadding())

        // 底部记录入口：文字 / 语音
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(TG.cream.copy(alpha = 0.97f))
                .navigationBarsPadding().padding(bottom = tabBarInset).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A plain RecordLaunch() opens the text entry. The mic button below passes focusMic =
            // true instead.
            Row(
                Modifier.weight(1f)
                    .background(Color.White, CircleShape)
                    .border(1.5.dp, TG.border, CircleShape)
                    .tap { quick = RecordLaunch() }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SFIcon("square.and.pencil", TG.sage, 15.dp)
                Text("记一下今天的状态…", style = tgBody(14), color = TG.inkFaint)
            }
            Box(
                Modifier.size(44.dp).softShadow(CircleShape, 1.5f).background(TG.sage, CircleShape)
                    .tap { quick = RecordLaunch(focusMic = true) },
                contentAlignment = Alignment.Center,
            ) { SFIcon("mic.fill", Color.White, 20.dp) }
        }
    }

    // The sheet is shown while quick is set. Its dismiss callback clears quick, which closes it.
    quick?.let { launch -> RecordSheet(launch) { quick = null } }
}
