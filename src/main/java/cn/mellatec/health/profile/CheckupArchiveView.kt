/*
 * Shows a health checkup archive built from the stored metrics, and lets the user add reports from
 * photos, files or an institution import, or delete whole reports. The metrics are sorted by
 * report date and passed to CheckupDigest, which supplies the latest values, the abnormal items,
 * the trends, the grouped sections and the per-report counts that the screen draws. Uploads hand
 * the three MutableState holders (parsing, hint, message) to helpers that run in AppScope, so
 * those helpers can drive the parsing overlay and the result alert from outside composition.
 * ingest follows the same order: it recognises the data, regenerates the plan only when metrics
 * were found, then clears parsing and sets the message.
 */
package cn.mellatec.health.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.ai.CheckupImport
import cn.mellatec.health.ai.PlanRefresh
import cn.mellatec.health.AppScope
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.query
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MetricStatus
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import cn.mellatec.health.ui.WhiteCard
import cn.mellatec.health.ui.ParsingOverlay
import kotlinx.coroutines.launch

/**
 * Screen entry point. It has no parameters and reads everything from the shared store, the
 * navigation local and the context. Local state decides which overlays appear: parsing shows the
 * full-page overlay and blocks back, showCheckupSource shows the import view, a non-empty errorMsg
 * shows the alert, and a non-null reportToDelete shows the delete sheet.
 */
@Composable
fun CheckupArchiveView() {
    val s = Store.shared
    // Ascending by reportDate, so the oldest metric comes first in the list handed to the digest.
    val items = query { metrics.sortedBy { it.reportDate } }
    // Kept as a MutableState object rather than only a delegated var, because the holder itself is
    // passed to loadPhotos, loadFiles, ingest and regeneratePlan so they can write to it. The
    // delegated var below is only for reading and writing it locally.
    val parsingState = remember { mutableStateOf(false) }
    var parsing by parsingState
    var showCheckupSource by remember { mutableStateOf(false) }
    val parseHintState = remember { mutableStateOf("") }   // 解析中浮层的进度提示
    var parseHint by parseHintState
    val errorMsgState = remember { mutableStateOf("") }   // 识别结果提示(TGAlert 展示)，空串不提示
    var errorMsg by errorMsgState
    var reportToDelete by remember { mutableStateOf<CheckupHistory.Report?>(null) } // 待确认删除的报告(删"这份体检报告"级,非单条指标)
    val expanded = remember { mutableStateListOf<String>() }   // 展开的指标分组(默认全折叠)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on items, so the digest is rebuilt only when the queried list changes, not on every
    // toggle of trendsOpen, showAllTrends or expanded.
    val digest = remember(items) { CheckupDigest(items) }
    val latest = digest.latest
    val reports = digest.reports
    // Only the names are kept here. The points for each name are looked up again in digest.trends
    // when a card is drawn.
    val trendNames = digest.trends.map { it.first }
    val latestMetrics = digest.latestMetrics
    val abnormal = digest.abnormal
    val conclusions = digest.conclusions   // 体检结论/建议(有则出结论卡)
    val sections = digest.sections
    // 趋势默认展开
    var trendsOpen by remember { mutableStateOf(true) }
    // Starts false, so only the first four trends show until the user asks for all of them.
    var showAllTrends by remember { mutableStateOf(false) }
    val nav = LocalNav.current

    // 相册多选照片(最多 4 张)
    val photos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = 4)
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // An empty pick returns before this point, so loading starts only when at least one image
        // was chosen.
        AppScope.launch {
            loadPhotos(uris, ctx, parsingState, parseHintState, errorMsgState)
        }
    }
    // 文件多选(PDF / 图片)
    val files = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the overlay appears at once while the files are
        // being read.
        parsing = true; parseHint = "正在读取文件…"
        AppScope.launch {
            // PDFs go through Media.read: pages rendered to images, each with its text layer.
            loadFiles(ctx, uris, parsingState, errorMsgState, parseHintState)
        }
    }

    // 上传入口三个 pill(相册 / 文件 / 体检机构),空态与底部都用
    @Composable
    fun UploadCard() {
        // Each pill has weight 1f, so the three share the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The label changes to "更新报告" once any metric exists. The action is the same photo
            // picker either way.
            UploadPill("📷", if (items.isEmpty()) "从相册上传" else "更新报告", Modifier.weight(1f)) {
                // Only images can be picked. The launcher's contract caps the selection at 4
                // items.
                photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            UploadPill("📄", "从文件", Modifier.weight(1f)) {
                // The picker is limited to the PDF MIME type and any image type.
                files.launch(arrayOf("application/pdf", "image/*"))
            }
            // Only opens the import view. The import itself is handled where showCheckupSource is
            // checked, below the Box.
            UploadPill("🏥", "从示例机构", Modifier.weight(1f)) { showCheckupSource = true }
        }
    }

    // 解析中整页拦截系统返回
    BackHandler(enabled = parsing) { /* 吞掉返回手势 */ }

    // A Box so the parsing overlay, drawn after Screen, stacks over the whole page.
    Box {
        Screen("体检档案", contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp)) {
            if (items.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("📋", fontSize = 40.sp)
                    Text("还没有体检数据", color = TG.ink, style = tgBody(15, Semibold))
                    Text("上传体检报告，小真自动识别血脂 / 血糖 / 肝肾等指标，并据此更新你的评估和计划。",
                        color = TG.inkMed, style = tgBody(13).copy(lineHeight = 19.sp),
                        textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 24.dp))
                    // 空态上传入口
                    Box(Modifier.padding(top = 4.dp)) {
                        UploadCard()
                    }
                }
                // Ends the Screen content early. In the empty state only the prompt and the upload
                // pills are drawn.
                return@Screen
            }

            // 最新报告日期 + 报告份数
            Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The first report is treated as the latest, here and in the "· 最新" badge further
                // down. An empty date, or no report at all, shows "日期未知".
                Text("最新报告 · ${reports.firstOrNull()?.date?.takeIf { it.isNotEmpty() } ?: "日期未知"}",
                    color = TG.inkSoft, style = tgBody(13), modifier = Modifier.weight(1f))
                // The report count appears only when there are two or more reports.
                if (reports.size >= 2) Text("共 ${reports.size} 份报告", color = TG.sage, style = tgBody(12, Medium))
            }
            // 概览:项指标 | 需关注,中间细竖线分隔;下方列出有异常的分组
            Column(
                Modifier.fillMaxWidth().padding(bottom = 14.dp).softShadow(RoundedCornerShape(14.dp))
                    .background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column {
                        Text("${latestMetrics.size}", color = TG.ink, style = tgTitle(26))
                        Text("项指标", color = TG.inkSoft, style = tgBody(11))
                    }
                    Box(Modifier.size(1.dp, 34.dp).background(TG.border))
                    Column {
                        Text("${abnormal.size}",
                            color = if (abnormal.isEmpty()) TG.sage else TG.terracotta, style = tgTitle(26))
                        Text("需关注", color = TG.inkSoft, style = tgBody(11))
                    }
                }
                // Flattens every section's groups and keeps those with at least one abnormal
                // metric. For example, groups with abnormal counts 0, 2 and 1 give two chips, each
                // showing the group's sys text and its count.
                val flaggedGroups = sections.flatMap { it.groups }.filter { it.abnormal > 0 }
                if (flaggedGroups.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        flaggedGroups.forEach { g ->
                            Text("${g.sys} ${g.abnormal}", color = TG.terracotta, style = tgBody(11, Medium),
                                modifier = Modifier.background(TG.terracotta.copy(alpha = 0.1f), CircleShape)
                                    .padding(horizontal = 9.dp, vertical = 4.dp))
                        }
                    }
                }
            }

            // 关键发现(异常项),有异常才渲染
            if (abnormal.isNotEmpty()) {
                // The heading and the list are drawn only when abnormal is non-empty, so nothing
                // in this block renders for an all-normal report.
                SectionDot("需关注 · ${abnormal.size} 项", TG.terracotta)
                AbnormalList(abnormal)
                Spacer(Modifier.height(4.dp))
            }

            // 体检结论/建议
            if (conclusions.isNotEmpty()) Box(Modifier.padding(top = 10.dp, bottom = 14.dp)) { ConclusionCard(conclusions, reports.firstOrNull()?.date ?: "") }

            // 趋势:点标题收起/展开,默认只显示前 4 项
            if (trendNames.isNotEmpty()) {
                // The whole header row toggles trendsOpen, not just the label or the chevron.
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .tap { trendsOpen = !trendsOpen },
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    SectionDot("趋势 · ${trendNames.size} 项", TG.mistBlue)
                    Spacer(Modifier.weight(1f))
                    Text(if (trendsOpen) "收起" else "展开", color = TG.sage, style = tgBody(12))
                    Spacer(Modifier.width(4.dp))
                    SFIcon(if (trendsOpen) "chevron.up" else "chevron.down", TG.sage, 11.dp, Modifier.padding(top = 3.dp))
                }
                if (trendsOpen) {
                    // With 6 trends, the collapsed state shows the first 4 and the button reads
                    // "查看全部 6 项趋势". Tapping it shows all 6 and changes the text to "只看前 4 项".
                    val shown = if (showAllTrends) trendNames else trendNames.take(4)
                    // Looks up each name's points in digest.trends. If the name is not found, the
                    // card gets an empty list and shows only its title.
                    shown.forEach { n -> TrendCard(n, digest.trends.find { it.first == n }?.second ?: emptyList()) }
                    // The toggle button appears only when there are more than four trends to hide.
                    if (trendNames.size > 4) {
                        Text(if (showAllTrends) "只看前 4 项" else "查看全部 ${trendNames.size} 项趋势",
                            color = TG.sage, style = tgBody(13, Medium), textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).background(Color.White, RoundedCornerShape(12.dp))
                                .tap { showAllTrends = !showAllTrends }.padding(vertical = 10.dp))
                    }
                }
            }

            // 全部指标,按类别分组
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                SectionDot("全部指标 · 按类别", TG.mistBlue)
                Spacer(Modifier.weight(1f))
                // Acts as a single toggle. When nothing is expanded it adds every key in
                // MetricGrouping.ORDER. If even one group is open, the label reads "全部收起" and the
                // tap clears them all.
                Text(if (expanded.isEmpty()) "全部展开" else "全部收起", color = TG.sage, style = tgBody(12),
                    modifier = Modifier.tap { if (expanded.isEmpty()) expanded.addAll(MetricGrouping.ORDER) else expanded.clear() })
            }
            // expanded is passed as the live state list, so changes made by the toggle above show
            // up in the group list.
            MetricGroupList(sections, expanded)

            // 已上传报告列表:每份一行(日期 · 项指标 · 项需关注),点进看识别出的指标
            Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                SectionDot("已上传报告 · ${reports.size} 份", TG.inkMed)
                // Each row opens that report's detail screen through nav.push when tapped.
                reports.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp).softShadow(RoundedCornerShape(12.dp), 0.6f).background(Color.White, RoundedCornerShape(12.dp)).tap { nav.push(reportDetailContent(r)) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(Modifier.size(34.dp).background(TG.sageTint, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                            SFIcon("doc.text", TG.sage, 16.dp)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(r.date.ifEmpty { "未知日期" }, color = TG.ink, style = tgBody(14, Medium))
                            // The pair is (metric count, count needing attention) for this report
                            // id. A report with no entry shows 0 and 0.
                            val st = digest.reportStats[r.id] ?: Pair(0, 0)
                            // Compares ids with the first report, matching how the latest date
                            // above is chosen.
                            val badge = if (r.id == reports.firstOrNull()?.id) " · 最新" else ""
                            Text("${st.first} 项指标 · ${st.second} 项需关注$badge", color = TG.inkSoft, style = tgBody(12))
                        }
                        // 行右:chevron = 进详情看识别出的指标;垃圾桶 = 删整份报告(级联其 reportID 的指标),先确认
                        SFIcon("chevron.right", TG.inkFaint, 13.dp)
                        // Only records the report. The deletion happens after the user confirms in
                        // the ActionSheet below.
                        Box(Modifier.size(36.dp).tap { reportToDelete = r }, contentAlignment = Alignment.Center) {
                            SFIcon("trash", TG.terracotta, 17.dp)
                        }
                    }
                }
            }
            // 底部上传入口
            Box(Modifier.padding(top = 8.dp)) { UploadCard() }
        }
        // 解析中的等待浮层,盖住整页
        if (parsing) ParsingOverlay("小真正在识别报告…", "$parseHint\n多页报告需 1-3 分钟，请勿离开")
    }

    // Reports imported from the institution are already stored; only the plan is regenerated,
    // then the summary is shown.
    if (showCheckupSource) CheckupSourceImportView({ showCheckupSource = false }) { added, summary ->
        if (added > 0) AppScope.launch { regeneratePlan(summary, parsingState, parseHintState, errorMsgState) }
    }
    // Shown only while the message is non-empty. Dismissing the alert resets it to "", which hides
    // it.
    errorMsg.takeIf { it.isNotEmpty() }?.let {   // 识别结果提示
        TGAlert("识别提示", it, listOf(DialogButton("好的", DialogButton.Role.cancel))) { errorMsg = "" }
    }
    reportToDelete?.let { r ->   // 删"这份体检报告"级:确认后删该报告的指标
        val cnt = r.metrics.size
        ActionSheet("删除这份体检报告？",
            "将删除「${r.date.ifEmpty { "未知日期" }}」这份报告的 $cnt 项指标，趋势与评估会相应更新。",
            listOf(
                DialogButton("删除", DialogButton.Role.destructive) {
                    // Removes every metric whose reportID matches this report, then persists the
                    // store. The sheet's dismiss callback then clears reportToDelete.
                    s.metrics.removeAll { it.reportID == r.id }; s.save()
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
        ) { reportToDelete = null }
    }
}

// 提交识别:有图片或文本才开始;识别出指标后重新生成计划,最后弹出结果提示
internal fun ingest(parsingState: MutableState<Boolean>, parseHintState: MutableState<String>, errorMsgState: MutableState<String>,
           datas: List<ByteArray>, text: String? = null, pageTexts: List<String?> = emptyList()) {
    // Delegates onto the caller's holders, so every write below updates the state the screen
    // reads.
    var parsing by parsingState
    var parseHint by parseHintState
    var errorMsg by errorMsgState
    // With no text and no images nothing is sent. parsing is cleared so an overlay that was
    // already raised does not stay up.
    if (text.isNullOrEmpty() && datas.isEmpty()) {
        parsing = false
        return
    }
    parsing = true
    // For example, 3 page images give "共 3 页，准备识别…", and a single image gives "正在识别…".
    parseHint = if (datas.size > 1) "共 ${datas.size} 页，准备识别…" else "正在识别…"
    // The import runs in AppScope, not the remembered scope, which Compose cancels when this
    // view leaves composition. State writes below still target this view's remembered holders.
    AppScope.launch {
        // The callback reports progress as (pages done, total pages, metrics so far). For example,
        // page 2 of 5 with 14 metrics shows "已识别 2/5 页 · 14 项".
        val result = CheckupImport.ingest(datas, text, pageTexts = pageTexts) { done, total, count ->
            parseHint = if (total > 1) "已识别 $done/$total 页 · $count 项" else "正在识别…"
        }
        // The plan is regenerated only when at least one metric was recognised. A failed or empty
        // import leaves the plan unchanged.
        if (result.count > 0) {
            parseHint = "正在按新报告重新生成计划…"
            PlanRefresh.regenerate()
        }
        // Cleared only after recognition and any plan regeneration finish, so the overlay covers
        // both stages.
        parsing = false
        // An error message wins over the success text. No error and zero metrics gives "",
        // so no alert is shown.
        errorMsg = result.error
            ?: if (result.count > 0) "已识别 ${result.count} 项指标，计划已按新报告重新生成。" else ""
    }
}

// 小圆点 + 标题的分节头
@Composable
private fun SectionDot(title: String, color: Color) {
    // The dot and the title share one colour, taken from the color parameter.
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Box(Modifier.size(7.dp).background(color, CircleShape))
        Text(title, color = color, style = tgBody(12, Semibold))
    }
}

// 单项指标的趋势卡:标题行显示升降箭头与最新值,下方按日期横排各次结果
@Composable
private fun TrendCard(name: String, pts: List<CheckupHistory.TrendPoint>) {
    // Expects pts in display order: the header compares the first and last points, and the row
    // draws them left to right.
    WhiteCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(name, color = TG.ink, style = tgBody(14, Semibold))
            val first = pts.firstOrNull()
            val last = pts.lastOrNull()
            // An arrow appears only with at least two points whose first and last values differ.
            // For example, 5.8 then 5.2 gives a sage arrow.down.right, and 5.2 then 5.8 gives a
            // warmOrange arrow.up.right.
            if (first != null && last != null && pts.size >= 2 && first.value != last.value) {
                SFIcon(if (last.value < first.value) "arrow.down.right" else "arrow.up.right",
                    if (last.value < first.value) TG.sage else TG.warmOrange, 13.dp)
            }
            Spacer(Modifier.weight(1f))
            // The header shows the last point's display text, coloured by its status. With no
            // points, nothing is shown.
            last?.let {
                Text(it.display, color = MetricStatus.of(it.status).valueColor, style = tgBody(13, Semibold))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pts.forEachIndexed { i, p ->
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each value is coloured by its own status, so a single trend can mix colours
                    // across dates.
                    Text(p.display, color = MetricStatus.of(p.status).valueColor, style = tgTitle(16))
                    Text(p.date, color = TG.inkSoft, fontSize = 10.sp)
                }
                // Arrows go only between points. For example, three results draw two arrows and
                // none after the last one.
                if (i < pts.size - 1) SFIcon("arrow.right", TG.inkFaint, 11.dp, Modifier.padding(bottom = 14.dp))
            }
        }
    }
}

/**
 * A pill-shaped button with an icon and white title text. The caller's modifier is applied first,
 * so weights and sizes from the row take effect before the background, tap and padding.
 */
@Composable
fun UploadPill(icon: String, title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The tap is added before the vertical padding, so the padded area also responds to taps.
    Row(
        modifier.background(TG.sage, CircleShape).tap { onClick() }.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text(title, color = Color.White, style = tgBody(13, Semibold))
    }
}
