/*
 * Builds the daily home screen from the shared Store: a greeting header, a proactive-topic card,
 * today's medication slots, the active fitness and nutrition plans, today's health records and the
 * task lists, with a text/voice entry bar pinned over the bottom. TodayView reads every collection
 * through query lambdas, derives the day's subsets using MedSchedule.dayKey(), and passes them to
 * the private section composables below. On first composition it loads assessment data and then
 * syncs tasks, notifications and reminders. Taps change store objects in place and call save(). A
 * single nullable RecordLaunch in `quick` decides whether RecordSheet is shown, and each entry
 * point sets it.
 */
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
import cn.mellatec.health.medicine.MedicineCabinetView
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextDecoration
import cn.mellatec.health.AppState
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.ui.CheckCircle
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.RowDivider
import androidx.compose.foundation.layout.fillMaxHeight
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.Workout
import cn.mellatec.health.fitness.FitnessHomeView
import cn.mellatec.health.fitness.SessionCheckRow
import cn.mellatec.health.nutrition.MealLogView
import cn.mellatec.health.profile.ProfileView
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.ScoreRing

@Composable
fun TodayView() {
    val db = Store.shared
    val nav = LocalNav.current
    // Each list is read once per composition through query. Tasks, medications, health logs and
    // workouts are sorted with their comparators, and later filters keep that order.
    val tasks = query { tasks.sortedWith(TaskItemOrderComparator()) }
    val metrics = query { metrics.toList() }
    val meds = query { meds.sortedWith(TodayMedicationComparator()) }
    val doseLogs = query { doseLogs.toList() }
    val records = query { healthLogs.sortedWith(HealthLogCreatedAtComparator()) }
    val activeFitness = query { fitnessPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    val workouts = query { workouts.sortedWith(WorkoutStartComparator()) }
    val activeNutrition = query { nutritionPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    // The launch request for RecordSheet. Null means no sheet. The diet card, the record chips and
    // both bottom-bar buttons set it, and the sheet's dismiss callback clears it.
    var quick by remember { mutableStateOf<RecordLaunch?>(null) }
    // Hides the topic card for as long as this remembered state lives. Snoozing through
    // ProactiveEngine is what hides it across recompositions for the rest of the day.
    val topicHidden = remember { mutableStateOf(false) }
    val tabBarInset = LocalTabBarInset.current

    // 主动话题
    val topic = ProactiveEngine.current(tasks, AssessStore.cards)
    // The card is shown only when it has not been hidden locally and ProactiveEngine does not
    // report a snooze for today. The topic itself is still computed on every composition.
    val showTopic = !topicHidden.value && !ProactiveEngine.isSnoozedToday()
    // Both lists keep the task order from the query. Recurring tasks feed the done counter;
    // one-time tasks are listed under 近期待办.
    val dailyTasks = tasks.filter { it.recurring }
    val oneTime = tasks.filter { !it.recurring }
    // The day key used everywhere on this screen: to pick today's dose logs and records, and as
    // the completedOn value written by handleReply. TaskRow reads the same MedSchedule.dayKey().
    val today = MedSchedule.dayKey()
    // 今日服药槽位与当日服药记录
    val doseSlots = MedSchedule.slots(meds)
    val todayDoseLogs = doseLogs.filter { it.day == today }
    val todayRecords = records.filter { it.day == today }
    val dosesTaken = doseSlots.count { MedSchedule.log(it, todayDoseLogs) != null }
    // Hours 5–11 give 早上好 and 12–17 give 下午好. Anything else, including 0–4 (for example 4 a.m.),
    // falls to 晚上好.
    val hour = LocalTime.now().hour
    val greeting = when {
        hour in 5 until 12 -> "早上好"
        hour in 12 until 18 -> "下午好"
        else -> "晚上好"
    }

    // Keyed on Unit, so it runs once when the screen enters composition. The checkup and
    // gene-signal inputs are assigned before AssessStore.load() is called. dailyReset runs before
    // save() and before LocalNotify.reschedule, so notifications are scheduled from the tasks as
    // they stand after the reset.
    LaunchedEffect(Unit) {
        // 载入评估数据，再刷新任务、提醒并与云端同步
        AssessStore.checkup = CheckupUpload.from(CheckupHistory.latest(db.metrics))
        AssessStore.geneSignalsRaw = db.healthProfiles.firstOrNull()?.geneSignalsJSON
        AssessStore.load()
        // Tasks are only synced from assessment cards when there is at least one metric.
        if (db.metrics.isNotEmpty()) TaskEngine.sync(AssessStore.cards)
        TaskEngine.dailyReset(db.tasks)
        db.save()
        LocalNotify.reschedule(db.tasks)
        HealthSync.sync()
        MedReminder.reschedule()
        ProfileService.refineIfNeeded()
    }
    // Restarts whenever AssessStore.lastGeneratedAt changes, so newly generated cards are pushed
    // into the tasks. It requires both metrics and cards to be present, which stops an empty card
    // list from being synced.
    LaunchedEffect(AssessStore.lastGeneratedAt) {
        if (db.metrics.isNotEmpty() && AssessStore.cards.isNotEmpty()) TaskEngine.sync(AssessStore.cards)
    }

    Box(Modifier.fillMaxSize().background(TG.cream)) {
        // The scrolling column sits under two overlays in the same Box. The bottom padding adds
        // the tab-bar inset plus fixed space so that the last section can scroll clear of the
        // entry bar drawn on top.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()
                .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 16.dp + 66.dp + tabBarInset)
        ) {
            // Header
            Row(Modifier.padding(bottom = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Formats with the China locale: month and day without leading zeros, followed
                    // by the full Chinese weekday name.
                    Text(LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)), style = tgBody(13), color = TG.inkSoft)
                    Text(greeting + " 👋", style = tgTitle(24), color = TG.ink)
                }
                // The round avatar button opens ProfileView on the navigation stack.
                Box(Modifier.size(40.dp).background(TG.border, CircleShape).tap { nav.push { ProfileView() } }, contentAlignment = Alignment.Center) { SFIcon("person.crop.circle", TG.inkMed, 28.dp) }
            }

            // 主动话题
            if (showTopic) {
                // Topic card: the avatar, a fixed sender line and topic.text, followed by one
                // button per reply.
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
                        // Each reply has weight 1, so all buttons share the row width equally. A
                        // filled reply gets a sage background and white medium text. Any other
                        // reply is drawn as an outline with normal-weight text.
                        topic.replies.forEach { reply ->
                            Box(
                                Modifier.weight(1f)
                                    .background(if (reply.filled) TG.sage else Color.Transparent, RoundedCornerShape(12.dp))
                                    .border(1.5.dp, if (reply.filled) Color.Transparent else TG.border, RoundedCornerShape(12.dp))
                                    .tap { handleReply(db, today, topicHidden, reply) }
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
                    Row(Modifier.tap { nav.push { MedicineCabinetView() } }, verticalAlignment = Alignment.CenterVertically) {
                        // The counter turns sage only when every slot is taken (3/3). Otherwise it
                        // stays soft grey (2/3). Tapping it opens the medicine cabinet.
                        val c = if (dosesTaken == doseSlots.size) TG.sage else TG.inkSoft
                        Text("$dosesTaken/${doseSlots.size} 已服", style = tgBody(12, Medium), color = c)
                        SFIcon("chevron.right", c, 12.dp)
                    }
                })
                CardBox(Modifier.padding(bottom = 18.dp)) {
                    Box(Modifier.padding(vertical = 4.dp)) {
                        // The list receives only today's dose logs, the same subset used for the
                        // counter above.
                        TodayDoseList(doseSlots, todayDoseLogs)
                    }
                }
            }

            // 运动
            activeFitness?.let { FitnessSection(it, workouts, Modifier.padding(bottom = 18.dp)) }
            // 饮食
            activeNutrition?.let {
                // DietSection gets the full record, medication and dose-log lists, not the subsets
                // filtered to today. Tapping its card opens the record sheet preset to the diet
                // kind.
                DietSection(
                    it,
                    records,
                    meds,
                    doseLogs,
                    Modifier.padding(bottom = 18.dp),
                    onClick = { quick = RecordLaunch(LogKind.diet) },
                )
            }

            // 今天的记录
            SectionHeader("今天的记录", Modifier.padding(bottom = 10.dp), trailing = { TodayViewRecordsHeader(todayRecords)(this) })
            // Tapping an empty-state chip opens RecordSheet for that chip's kind.
            TodayRecordList(todayRecords, Modifier.padding(bottom = 18.dp)) { quick = RecordLaunch(it) }

            // 今日任务
            val doneCount = dailyTasks.count { it.done }
            // The counter covers recurring tasks only. For example, 2 done out of 5 shows "2/5 完成"
            // in grey, and it turns sage at 5/5. With no recurring tasks, no counter is shown.
            SectionHeader("今日任务", Modifier.padding(bottom = 10.dp), trailing = {
                if (dailyTasks.isNotEmpty()) Text("$doneCount/${dailyTasks.size} 完成", style = tgBody(12, Medium), color = if (doneCount == dailyTasks.size) TG.sage else TG.inkSoft)
            })
            // The placeholder card appears only when both lists are empty. If only one-time tasks
            // exist, this section renders nothing and they are listed under 近期待办 instead.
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
                // This heading and its rows appear only when there is at least one one-time task.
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
            // A plain RecordLaunch() opens the text entry. The mic button below passes voice =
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
                // The pencil icon and placeholder text are decoration inside the text-entry pill.
                // The tap handler is on the enclosing Row.
                SFIcon("square.and.pencil", TG.sage, 15.dp)
                Text("记一下今天的状态…", style = tgBody(14), color = TG.inkFaint)
            }
            // Round mic button: it sets `quick` with voice = true, and RecordSheet opens for voice
            // entry.
            Box(
                Modifier.size(44.dp).softShadow(CircleShape, 1.5f).background(TG.sage, CircleShape)
                    .tap { quick = RecordLaunch(voice = true) },
                contentAlignment = Alignment.Center,
            ) { SFIcon("mic.fill", Color.White, 20.dp) }
        }
    }

    // The sheet is composed after the Box and stays open while `quick` is non-null. Its dismiss
    // callback resets `quick` to null.
    quick?.let { launch -> RecordSheet(launch) { quick = null } }
}

// ============================================================
//  任务行：圆角浅底(非气泡)、✓ 用 sage。
// ============================================================

// 处理主动话题的回复：标记完成 / 追加跟进任务 / 今日不再提醒 / 打开聊天
private fun handleReply(store: Store, today: String, snoozed: MutableState<Boolean>, reply: ProactiveTopic.Reply) {
    // A when over the reply's action. The two data-carrying actions are matched with `is`, and
    // Snooze and OpenChat are matched directly.
    when (val act = reply.act) {
        is ProactiveTopic.Act.MarkDone -> {
            // Finds the first task whose title equals the action's title. If no task matches,
            // nothing is changed or saved. In either case the topic card stays visible, because
            // this branch does not snooze.
            val item = store.tasks.firstOrNull { it.title == act.title }
            if (item != null) {
                item.done = true
                item.completedOn = today
                store.save()
            }
        }
        is ProactiveTopic.Act.AddFollowup -> {
            // Appends a new one-time task whose order is one past the current maximum. For orders
            // 1, 4, 2 the new order is 5, and with no tasks it is 1. It is saved, then the topic
            // is snoozed for today and hidden at once through the local flag.
            store.tasks.add(TaskItem(act.title, "尽快安排", false, "小真帮你记的",
                (store.tasks.maxOfOrNull { it.order } ?: 0) + 1, "measure", "主动话题", false))
            store.save()
            ProactiveEngine.snoozeToday()
            snoozed.value = true
        }
        // Snooze writes only the day-level snooze and sets the local flag, so the card disappears
        // without waiting for recomposition to read the snooze.
        ProactiveTopic.Act.Snooze -> {
            ProactiveEngine.snoozeToday()
            snoozed.value = true
        }
        // Switches the app to the chat tab. The topic is neither snoozed nor hidden.
        ProactiveTopic.Act.OpenChat -> AppState.tab = AppState.Tab.chat
    }
}

@Composable
private fun TaskRow(item: TaskItem) {
    // Reads and writes the shared store directly. The task object is changed in place, and the
    // store is then saved.
    val store = Store.shared
    // Maps the task kind to an icon. Any kind not listed, including an empty string, falls back to
    // checkmark.circle.
    val ic = when (item.kind) {
        "med" -> "pills.fill"; "diet" -> "leaf.fill"; "move" -> "figure.walk"
        "measure" -> "drop.fill"; "treat" -> "cross.case.fill"
        "check" -> "cross.case"; "sleep" -> "moon.fill"; else -> "checkmark.circle"
    }
    // 克制卡（暖白浅底 + 超淡阴影，无彩色描边）
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        .softShadow(RoundedCornerShape(14.dp), 0.7f)
        .background(Color.White, RoundedCornerShape(14.dp)).tap {
        // Tapping toggles the task. Marking it done stamps today's day key into completedOn, and
        // undoing it resets completedOn to an empty string, so the two fields always change
        // together before save().
        item.done = !item.done
        item.completedOn = if (item.done) MedSchedule.dayKey() else ""
        store.save()
    }.padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A done task is shown with a filled check, a faint icon, struck-through soft title text
        // and a trailing checkmark. An open task shows its time in a cream pill instead.
        CheckCircle(item.done)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon(ic, if (item.done) TG.inkFaint else TG.sage, 12.dp)
                Text(item.title, style = tgBody(14).copy(
                    textDecoration = if (item.done) TextDecoration.LineThrough else null),
                     color = if (item.done) TG.inkSoft else TG.ink, maxLines = 2)
            }
            // The subtitle line is omitted when it is empty, so rows without one are shorter.
            if (item.subtitle.isNotEmpty())
                Text(item.subtitle, style = tgBody(11), color = TG.inkSoft, maxLines = 1)
        }
        if (item.done) SFIcon("checkmark", TG.sage, 13.dp)
        else Text(item.time, style = tgBody(11, Medium), color = TG.inkMed,
            modifier = Modifier.background(TG.cream, CircleShape).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

// Shows the day's health records, or an empty-state card with quick-entry chips.
// Long-pressing a record opens a sheet to delete it.
@Composable
private fun TodayRecordList(records: List<HealthLog>, modifier: Modifier, onQuick: (LogKind) -> Unit) {
    // Deletion goes straight to Store.shared. The list itself is the already-filtered records
    // passed in by the caller.
    val store = Store.shared
    // The record awaiting confirmation, set by a long press. While it is non-null the action sheet
    // is shown.
    var deletingLog by remember { mutableStateOf<HealthLog?>(null) }

    // With no records, an explanatory line is shown with a horizontally scrolling row of
    // quick-entry chips.
    if (records.isEmpty()) {
        CardBox(modifier) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "睡得怎么样、心情、哪里不舒服、量的血压…随手记一下，小真帮你整理。",
                    color = TG.inkMed,
                    style = tgBody(13).copy(lineHeight = 19.sp),
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every quick kind gets a chip except the medication kind. Each chip uses the
                    // kind's color at 11% alpha for its background and reports the kind through
                    // onQuick.
                    for (kind in LogKind.quick.filter { it != LogKind.med }) {
                        Row(
                            modifier = Modifier
                                .background(kind.color.copy(alpha = 0.11f), CircleShape)
                                .tap { onQuick(kind) }
                                .padding(horizontal = 11.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            SFIcon(kind.icon, kind.color, 13.dp)
                            Text(kind.label, color = kind.color, style = tgBody(13, Medium))
                        }
                    }
                }
            }
        }
    } else {
        // With records, they are shown in one card in the order given.
        CardBox(modifier) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                for ((i, r) in records.withIndex()) {
                    // Dividers go only between rows (none above the first), indented 56dp from the
                    // leading edge.
                    if (i > 0) RowDivider(56.dp)
                    // onClick is empty, so only a long press does anything. It selects the record
                    // for the delete sheet.
                    HealthLogRow(
                        r,
                        false,
                        Modifier.combinedClickable(
                            onLongClick = { deletingLog = r },
                            onClick = {},
                        ),
                    )
                }
            }
        }
    }

    // The message shows the record's title and value text so the user can tell which entry will
    // go. The destructive button removes that exact object from healthLogs and saves. Dismissal
    // clears the selection.
    deletingLog?.let { log ->
        ActionSheet(
            title = "删除这条记录？",
            message = "${log.title} ${log.valueText}",
            buttons = listOf(
                DialogButton("删除这条记录", DialogButton.Role.destructive) {
                    store.healthLogs.remove(log); store.save()
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
            onDismiss = { deletingLog = null },
        )
    }
}

@Composable
private fun FitnessSection(plan: FitnessPlan, workouts: List<Workout>, modifier: Modifier) {
    val nav = LocalNav.current
    // Weekly progress is computed from the plan and all workouts. Today's sessions are taken from
    // the plan alone.
    val p = FitnessSchedule.progress(plan, workouts)
    val todaySess = FitnessSchedule.todaySessions(plan)
    val c = GeneHealthArea.fitness.color

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A daily plan shows 今日运动 with the week's minutes against target in the header. Any other
        // plan shows 本周运动 with a 查看计划 link. Both open FitnessHomeView.
        SectionHeader(if (plan.isDaily) "今日运动" else "本周运动") {
            Row(modifier = Modifier.tap { nav.push { FitnessHomeView() } }, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (plan.isDaily) "本周 ${p.minutes}/${p.minutesTarget} 分钟" else "查看计划",
                    color = TG.inkSoft,
                    style = tgBody(12, Medium),
                )
                SFIcon("chevron.right", TG.inkSoft, 12.dp)
            }
        }

        if (plan.isDaily) {
            // Daily plan: list today's sessions.
            if (todaySess.isEmpty()) {
                CardBox(content = {
                    GHEmptyHint(
                        art = GHEmptyArt.rest,
                        title = "今天是休息日",
                    )
                })
            } else {
                // Each of today's sessions gets a check row with access to all workouts, separated
                // by dividers indented 66dp.
                CardBox {
                    todaySess.forEachIndexed { i, sess ->
                        if (i > 0) RowDivider(66.dp)
                        SessionCheckRow(sess, workouts)
                    }
                }
            }
        } else {
            // Non-daily plans get a single tappable summary card: minutes against the minute
            // target, strength against its target, a progress bar and the schedule's suggestion.
            Column(
                Modifier.fillMaxWidth()
                    .softShadow(RoundedCornerShape(14.dp), 0.7f)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .tap { nav.push { FitnessHomeView() } }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${p.minutes}", color = TG.ink, style = tgTitle(26))
                    Text("/ ${p.minutesTarget} 分钟", modifier = Modifier.padding(bottom = 4.dp),
                        color = TG.inkMed, style = tgBody(13))
                    Spacer(Modifier.weight(1f))
                    // The strength count is shown only when the plan sets a strength target above
                    // zero.
                    if (p.strengthTarget > 0) {
                        Text("力量 ${p.strength}/${p.strengthTarget} 次",
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = TG.inkMed, style = tgBody(13, Medium))
                    }
                }
                // The track is the area color at 12% alpha. The inner bar fills p.fraction of its
                // width, so a fraction of 0.4 fills 40% of the track.
                Box(
                    Modifier.fillMaxWidth().height(8.dp)
                        .background(c.copy(alpha = 0.12f), CircleShape),
                ) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(p.fraction.toFloat())
                        .background(c, CircleShape))
                }
                Text(FitnessSchedule.suggestion(plan, p), color = TG.inkMed, style = tgBody(13)
                    .copy(lineHeight = 19.sp))
            }
        }
    }
}

@Composable
private fun DietSection(
    plan: NutritionPlan,
    healthLogs: List<HealthLog>,
    medications: List<Medication>,
    medDoseLogs: List<MedDoseLog>,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val nav = LocalNav.current
    // Scores the day for this plan from all health logs, medications and dose logs. The score, tip
    // and eaten lists below all come from this one result.
    val day = DietScore.day(plan, healthLogs, medications, medDoseLogs)
    val color = GeneHealthArea.nutrition.color

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("今日饮食") {
            Row(Modifier.tap { nav.push { MealLogView() } }, verticalAlignment = Alignment.CenterVertically) {
                Text("饮食清单", color = TG.inkSoft, style = tgBody(12, Medium))
                SFIcon("chevron.right", TG.inkSoft, 12.dp)
            }
        }

        // The whole card calls onClick, and TodayView uses that to open the record sheet for diet.
        // The header link opens MealLogView instead.
        Row(
            Modifier.fillMaxWidth().softShadow(RoundedCornerShape(14.dp), 0.7f)
                .background(Color.White, RoundedCornerShape(14.dp)).tap(onClick = onClick)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ScoreRing(day.score, color, 58.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Until anything is recorded, a fixed prompt replaces the computed tip.
                val tip = if (day.hasRecords) day.nextTip else "记一下今天吃了什么，吃到推荐食物会加分"
                Text(tip, color = TG.ink, style = tgBody(14).copy(lineHeight = 20.sp))
                if (day.moreEaten.isNotEmpty() || day.supplementsTaken.isNotEmpty()) {
                    // Eaten foods come first as emoji plus name, followed by supplements prefixed
                    // with 💊, joined by two spaces. For example, one food 🥦 西兰花 and one supplement
                    // 鱼油 give "🥦西兰花  💊鱼油", clipped to one line.
                    val names = (day.moreEaten.map { it.emoji + it.name } + day.supplementsTaken.map { "💊$it" }).joinToString("  ")
                    Text(names, color = TG.inkMed, maxLines = 1, style = tgBody(12))
                }
            }
            SFIcon("plus.circle.fill", color, 26.dp)
        }
    }
}

/** 空状态插图：暂以 SF 图标占位。 */
enum class GHEmptyArt(val symbol: String) { rest("moon.zzz.fill") }

/** 空状态提示：居中的插图 + 一行说明。 */
@Composable
private fun GHEmptyHint(art: GHEmptyArt, title: String) {
    // A centered column with the art's symbol in faint ink above the title. The vertical padding
    // gives the empty card its height.
    Column(Modifier.fillMaxWidth().padding(vertical = 22.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SFIcon(art.symbol, TG.inkFaint, 28.dp)
        Text(title, style = tgBody(14, Medium), color = TG.inkMed)
    }
}
