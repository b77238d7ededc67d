/*
 * Builds the profile screen from three reactive queries: filled profile fields, the first health
 * profile and the first personal record. It shows either a dashed empty-state card or sections for
 * questionnaire scores, grouped fields, quoted narrative and a cleaned-up markdown profile. Below
 * these come navigation rows and an account-deletion button. The button opens a confirmation sheet
 * that runs deleteAccountAndReset in a coroutine, and the shared deleting and error states drive
 * the button label and a failure alert. ScoreGrid, LinkRow, RefinedProfileText and
 * QuestionnaireEditView are the helpers this screen renders or pushes.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.query
import cn.mellatec.health.legal.PrivacyPolicyView
import cn.mellatec.health.onboarding.QuestionnaireView
import cn.mellatec.health.onboarding.WomenQuestionnaireView
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.NavBar
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.WhiteCard
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.launch

// 档案 —— 小真对你的了解（分 A-H 展示）+ 评分阵列 + 重评估/删除
@Composable
fun ProfileView() {
    val nav = LocalNav.current
    // Only entries marked filled are kept, so the "collected N items" badge and every grouped card
    // count filled entries only.
    val fields = query { profileFields.filter { it.filled } }
    // firstOrNull yields null when no record exists, so every later use of hp and prof goes
    // through null-safe access.
    val hp = query { healthProfiles.firstOrNull() }
    val prof = query { personals.firstOrNull() }

    var confirmWipe by remember { mutableStateOf(false) }
    // The State holder is kept alongside the delegated var because deleteAccountAndReset receives
    // the holder itself, while this composable reads and writes the same state through delegation.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorText by errorState
    val scope = rememberCoroutineScope()

    // This list sets the order of the field cards; a field whose category is not in it gets no
    // card here.
    val groupOrder = listOf("A", "B", "C", "D", "E", "F", "G")
    val groupName = mapOf(
        "A" to "基本", "B" to "现患与用药", "C" to "家族史", "D" to "生活方式",
        "E" to "目标与动机", "F" to "可行性偏好", "G" to "关联检测", "H" to "叙事",
    )

    val narrative = hp?.narrative ?: emptyList<String>()
    val md = hp?.profileMdCache ?: ""
    // The markdown cache does not count toward hasProfile: with md non-empty but no fields and no
    // narrative, the empty state is shown and the refined profile stays hidden.
    val hasProfile = fields.isNotEmpty() || narrative.isNotEmpty()

    Screen(contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("小真对你的了解", style = tgTitle(20), color = TG.ink, modifier = Modifier.weight(1f))
            Text(
                "已采集 ${fields.size} 项",
                style = tgBody(12, Medium),
                color = TG.sage,
                modifier = Modifier
                    .background(TG.sage.copy(alpha = 0.10f), CircleShape)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
        Text(
            "来自基本信息、问卷、口述与对话",
            style = tgBody(13),
            color = TG.inkSoft,
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
        )

        if (!hasProfile) {
            // 无数据：虚线空状态
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp)
                    .background(TG.creamSoft, RoundedCornerShape(16.dp))
                    .drawBehind {
                        // The dashed outline is drawn at 4dp on and 4dp off, after the background
                        // fill, so it sits on top of the cream rounded fill.
                        drawRoundRect(
                            color = hex("D4C9BC"),
                            cornerRadius = CornerRadius(16.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                            ),
                        )
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(7.dp).background(TG.inkSoft, CircleShape))
                    Text("还没采集到画像", style = tgBody(12), color = TG.inkSoft)
                }
                Text(
                    "去「健康问答」和小真聊聊，或在下方更新问卷，画像会在这里逐步呈现。",
                    style = tgBody(13).copy(lineHeight = 19.sp),
                    color = TG.inkSoft,
                )
            }
        } else {
            // 评分阵列（来自问卷算出的）
            if (prof != null && prof.questionnaireDone) {
                GroupTitle("风险评分（来自问卷）")
                WhiteCard(Modifier.fillMaxWidth().padding(bottom = 12.dp)) { ScoreGrid(prof) }
            }
            // A-G 分组字段
            for (g in groupOrder) {
                val gf = fields.filter { it.category == g }
                // Categories with no filled fields are skipped, so no empty title or card appears.
                if (gf.isEmpty()) continue
                // An unmapped category code falls back to showing the code itself as the title.
                GroupTitle(groupName[g] ?: g)
                WhiteCard(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        gf.forEach { f ->
                            Row(verticalAlignment = Alignment.Top) {
                                // The fixed 92dp key column keeps values left-aligned across rows;
                                // long values are capped at three lines with an ellipsis.
                                Text(f.key, style = tgBody(12, Medium), color = TG.inkSoft, modifier = Modifier.width(92.dp))
                                Text(
                                    f.value,
                                    style = tgBody(13),
                                    color = TG.ink,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
            // H 叙事
            if (narrative.isNotEmpty()) {
                GroupTitle("你说过的话（原话）")
                WhiteCard(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                    // All narrative entries are joined by newlines into a single Text rather than
                    // one element each.
                    Text(narrative.joinToString("\n"), style = tgBody(13).copy(lineHeight = 20.sp), color = TG.inkMed)
                }
            }
            // 整理后的档案（带格式）
            if (md.isNotEmpty()) {
                GroupTitle("小真整理的档案")
                WhiteCard(Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                    RefinedProfileText(md)
                }
            }
        }

        // 更多
        GroupTitle("更多")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LinkRow("更新问卷（9 题）", "list.bullet.clipboard") { nav.push { QuestionnaireEditView(false) } }
            // This row appears only when sex equals "F"; a null record hides it.
            if (prof?.sex == "F") LinkRow("女性健康专项", "heart.text.square") { nav.push { QuestionnaireEditView(true) } }
            LinkRow("一键重评估", "arrow.triangle.2.circlepath") { nav.push { ReassessView() } }
            LinkRow("隐私政策与免责声明", "hand.raised") { nav.push { PrivacyPolicyView(onBack = { nav.pop() }) } }
        }

        // 删除账号（不可恢复）
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .drawBehind {
                    // A corner radius of half the height turns the outline into a pill shape
                    // whatever the button's height.
                    drawRoundRect(
                        color = TG.terracotta.copy(alpha = 0.4f),
                        cornerRadius = CornerRadius(size.height / 2f),
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }
                .tap(!deleting) { confirmWipe = true }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (deleting) "正在删除…" else "删除账号与全部数据",
                style = tgBody(13),
                color = TG.terracotta,
            )
        }
    }

    if (confirmWipe) {
        ActionSheet(
            "删除账号与全部数据？",
            "会删除手机上和服务器上的全部数据，且不可恢复。",
            listOf(
                DialogButton("删除", DialogButton.Role.destructive) {
                    // The scope comes from rememberCoroutineScope, so this job is tied to the
                    // composition. CancellationException is rethrown so cancellation propagates
                    // instead of showing as a failure, and finally always clears deleting.
                    scope.launch {
                        deleting = true
                        try {
                            deleteAccountAndReset(deletingState, errorState)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // When an exception has no message, its toString is shown so the alert
                            // is never blank.
                            errorText = e.message ?: e.toString()
                        } finally {
                            deleting = false
                        }
                    }
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
        ) { confirmWipe = false }
    }

    // The alert stays up while errorText is non-null; its dismiss lambda clears it.
    errorText?.let {
        TGAlert("删除失败", it, listOf(DialogButton("好", DialogButton.Role.cancel))) { errorText = null }
    }
}

@Composable
private fun GroupTitle(t: String) {
    Text(t, style = tgBody(12, Semibold), color = TG.inkMed, modifier = Modifier.padding(bottom = 10.dp))
}

// —— 评分阵列 ——
@Composable
private fun ScoreGrid(p: PersonalProfile) {
    val s = p.scores
    // Each cell carries display-ready strings only. The label, value and level lines are rendered
    // as given.
    data class Cell(val label: String, val value: String, val level: String)
    val cells = mutableListOf<Cell>()
    // Cells are added only when their source data is present, except the FINDRISC cell, which is
    // always added. For example, a bmi of 23.46 shows as "23.5".
    if (s.bmi > 0) cells += Cell("BMI", "%.1f".format(s.bmi), s.bmiLevel)
    if (p.waistCm > 0) cells += Cell("腰围", "${p.waistCm.toInt()}cm", s.waistRisk)
    // This cell is unconditional, so the grid always has at least one cell.
    cells += Cell("糖尿病风险", "${s.findrisc} 分", "FINDRISC · ${s.findriscLevel}")
    if (p.alcoholFreq.isNotEmpty()) cells += Cell("饮酒", "${s.auditC} 分", if (s.auditPositive) "AUDIT-C 阳性" else "AUDIT-C 阴性")
    // The level text compares metMinutes to 600: 600 gives "达标" and 599 gives "不足".
    if (p.activityMinutes.isNotEmpty() || p.activityDays > 0) cells += Cell("运动量", "${s.metMinutes}", "MET-min/周" + if (s.metMinutes >= 600) " · 达标" else " · 不足")
    // Pack-years are shown without decimals, so 7.6 displays as "8".
    if (s.packYears > 0) cells += Cell("吸烟", "%.0f".format(s.packYears), "包年")

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        /**
         * Cells are laid out two per row. Five cells give rows of 2, 2 and 1.
         */
        cells.chunked(2).forEach { row ->
            Row(verticalAlignment = Alignment.Top) {
                row.forEach { c ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(c.label, style = tgBody(12), color = TG.inkSoft)
                        Text(c.value, style = tgTitle(18), color = TG.ink)
                        Text(c.level, style = tgBody(11), color = TG.inkMed)
                    }
                }
                // A lone cell in the last row gets an equal-weight spacer, so it keeps half width
                // instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun LinkRow(title: String, icon: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .softShadow(RoundedCornerShape(14.dp), 0.6f)
            .background(Color.White, RoundedCornerShape(14.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits in a fixed 30dp box so titles line up even when icons differ in width.
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
            SFIcon(icon, TG.sage, 18.dp)
        }
        Text(title, style = tgBody(15), color = TG.ink, modifier = Modifier.weight(1f))
        SFIcon("chevron.right", TG.inkFaint, 14.dp)
    }
}

// —— 更新问卷页 ——
@Composable
fun QuestionnaireEditView(womenOnly: Boolean) {
    val nav = LocalNav.current
    Column(
        Modifier.fillMaxSize().background(TG.cream),
        verticalArrangement = Arrangement.Top,
    ) {
        NavBar(if (womenOnly) "女性健康专项" else "更新问卷")
        Box(Modifier.weight(1f)) {
            // The flag picks the women-specific questionnaire or the general one in editing mode;
            // both receive a lambda that pops this screen.
            if (womenOnly) WomenQuestionnaireView(true) { nav.pop() }
            else QuestionnaireView({ nav.pop() }, editing = true)
        }
    }
}

// 简易 markdown 渲染（小真整理的档案）
@Composable
private fun RefinedProfileText(md: String) {
    // Lines are trimmed first, so indented markdown such as "  - item" still matches the bullet
    // rule below.
    val lines = md.lines().map { it.trim() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lines.forEachIndexed { i, line ->
            when {
                // Any line starting with '#' is a heading with all leading '#' removed, so "##
                // Diet" renders as "Diet". Only index 0 gets no top padding.
                line.startsWith("#") -> Text(
                    line.trimStart('#').trim(),
                    modifier = Modifier.padding(top = if (i == 0) 0.dp else 8.dp),
                    style = tgBody(14, Semibold),
                    color = TG.ink,
                )
                // Only "- " or "* " with a following space count as bullets; drop(2) removes the
                // marker, and "-item" falls through to plain text.
                line.startsWith("- ") || line.startsWith("* ") -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text("•", style = tgBody(13), color = TG.inkSoft)
                    Text(
                        line.drop(2),
                        style = tgBody(13).copy(lineHeight = 19.sp),
                        color = TG.inkMed,
                    )
                }
                // Blank lines emit nothing, so they add no element and no extra spacing to the
                // column.
                line.isEmpty() -> {}
                else -> Text(line, style = tgBody(13).copy(lineHeight = 19.sp), color = TG.inkMed)
            }
        }
    }
}
