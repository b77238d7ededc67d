package cn.mellatec.health.today

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.HealthLogRules
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.focusOnTap
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgTitle

// ── 快速记录弹窗（自定义蒙层）
// 每个卡片：白色圆角卡 → 顶行 标题 + 右上×；中间输入区；底部保存按钮。
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PanelView(
    sheet: String?,
    onClose: () -> Unit,
    onLog: (List<HealthLog>) -> Unit
) {
    // 各记录卡的输入状态
    var sys by remember { mutableStateOf("") }
    var dia by remember { mutableStateOf("") }
    var glu by remember { mutableStateOf("") }
    // All card state lives at this level rather than inside each card, so it is not reset by
    // switching sheets while PanelView stays composed.
    var gluFasting by remember { mutableStateOf(true) }            // 血糖：空腹 / 餐后 toggle
    var weight by remember { mutableStateOf("") }
    var sleepValue by remember { mutableDoubleStateOf(0.0) }
    // This index also selects from the quality list at save and from the three sleep toggles, so
    // the order must stay 好, 一般, 差.
    var sleepQi by remember { mutableIntStateOf(1) }               // 1=一般 / 0=好 / 2=差
    // The label list at save is indexed by this value, with index 0 as the empty label.
    var symSev by remember { mutableIntStateOf(0) }                // 0=未选 / 1=轻微 / 2=明显 / 3=严重
    var symChips by remember { mutableStateOf(setOf<String>()) }
    var exType by remember { mutableStateOf("跑步") }
    // The stepper moves in steps of 5.
    var exDur by remember { mutableIntStateOf(30) }                // 数值 stepper 初始 30
    var exInt by remember { mutableStateOf("med") }                // easy/med/hard
    var dietMeal by remember { mutableStateOf("早餐") }
    var dietChips by remember { mutableStateOf(setOf<String>()) }
    var dietNote by remember { mutableStateOf("") }

    // 异常标记后缀：normal 不显示；low 或 low=true 时显示偏低，其余显示偏高
    fun flagSuffix(flag: String, low: Boolean = false): String =
        if (flag == "normal") "" else if (flag == "low" || low) " · 偏低" else " · 偏高"

    // The scrim tap below uses this to drop focus.
    val focus = LocalFocusManager.current
    // 点蒙层空白处收起键盘并关闭
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Focus is cleared on every scrim tap so the keyboard hides, but onClose runs only
                // while a sheet is shown.
                focus.clearFocus()
                if (sheet != null) onClose()
            }
    ) {
        AnimatedVisibility(
            visible = sheet != null,
            enter = slideInVertically(initialOffsetY = { -40 }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -30 }) + fadeOut(),
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 96.dp)
        ) {
            // Only the listed keys render a card. Any other key, and null, renders an empty
            // Spacer.
            when (sheet) {
                "bp" -> RecSheetCard("记录血压", onClose = onClose) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NumberField("收缩压", sys, Modifier.weight(1f)) { sys = it }
                        Spacer(Modifier.width(10.dp))
                        Text("/", color = TG.inkMed, fontSize = 22.sp, modifier = Modifier.padding(horizontal = 4.dp))
                        NumberField("舒张压", dia, Modifier.weight(1f)) { dia = it }
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            val s = sys.toDouble()
                            val d = dia.toDouble()
                            val flag = HealthLogRules.bpFlag(s, d)
                            onLog(
                                listOf(
                                    HealthLog(
                                        "bp", "血压",
                                        "${s.toInt()}/${d.toInt()} mmHg" + flagSuffix(flag),
                                        s, d, "mmHg", flag
                                    )
                                )
                            )
                        },
                        enabled = sys.toDoubleOrNull() != null && dia.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "glucose" -> RecSheetCard("记录血糖", onClose = onClose) {
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(TG.ink.copy(alpha = 0.06f))
                            .padding(3.dp)
                    ) {
                        // These two toggles are mutually exclusive through the single Boolean.
                        SegToggle("空腹", gluFasting, { gluFasting = true })
                        SegToggle("餐后", !gluFasting, { gluFasting = false })
                    }
                    Spacer(Modifier.height(10.dp))
                    // The placeholder follows the fasting toggle, while the typed value stays when
                    // switching.
                    NumberField(if (gluFasting) "空腹，如 5.2" else "餐后，如 7.0", glu, decimal = true) { glu = it }
                    Spacer(Modifier.height(12.dp))
                    // The fasting rule only upgrades a "normal" base flag, so fasting 7.2 becomes
                    // high while 7.2 after meals keeps the base flag. When v < 3.9, any non-normal
                    // flag is labelled 偏低, even if the flag itself is not "low".
                    Button(
                        onClick = {
                            val v = glu.toDouble()
                            val base = HealthLogRules.glucoseFlag(v)
                            // 空腹 ≥ 7.0 视为偏高
                            val flag = if (base == "normal" && gluFasting && v >= 7.0) "high" else base
                            val log = HealthLog(
                                "glucose", if (gluFasting) "空腹血糖" else "血糖",
                                HealthLogRules.fmt(v) + " mmol/L" + flagSuffix(flag, v < 3.9),
                                v, unit = "mmol/L", flag = flag
                            )
                            onLog(listOf(log))
                        },
                        enabled = glu.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "weight" -> RecSheetCard("记录体重", onClose = onClose) {
                    NumberField("如 65.5", weight, decimal = true) { weight = it }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            val w = weight.toDouble()
                            onLog(listOf(HealthLog("weight", "体重", HealthLogRules.fmt(w) + " kg", w, unit = "kg")))
                        },
                        enabled = weight.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "sleep" -> RecSheetCard("记录睡眠", onClose = onClose) {
                    // The field shows no raw text. The value round-trips through a Double, and
                    // empty or unparseable input becomes 0.0, which brings the placeholder back.
                    // Saving at 0.0 is still allowed and is flagged low, because 0 < 6.
                    NumberField("如 7.5", if (sleepValue > 0) HealthLogRules.fmt(sleepValue) else "", decimal = true) { sleepValue = it.toDoubleOrNull() ?: 0.0 }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SegToggle("睡得好", sleepQi == 0, { sleepQi = 0 })
                        SegToggle("一般", sleepQi == 1, { sleepQi = 1 })
                        SegToggle("睡得差", sleepQi == 2, { sleepQi = 2 })
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            // 不足 6 小时或睡得差记为偏低
                            val low = sleepValue < 6.0 || sleepQi == 2
                            val quality = listOf("睡得好", "一般", "睡得差")[sleepQi]
                            val log = HealthLog(
                                "sleep", "睡眠",
                                "约 " + HealthLogRules.fmt(sleepValue) + " 小时 · " + quality,
                                sleepValue, unit = "小时", flag = if (low) "low" else "normal"
                            )
                            onLog(listOf(log))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "symptom" -> RecSheetCard("记录症状", onClose = onClose) {
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        symptomOptions.forEach { t ->
                            val on = t in symChips
                            // A new set is assigned on each toggle, because the read-only set
                            // cannot be changed in place and only reassignment updates the state.
                            ChipPill(t, on) { symChips = if (on) symChips - t else symChips + t }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("严重程度：", color = TG.inkMed, fontSize = 12.sp)
                        Spacer(Modifier.width(6.dp))
                        Row(Modifier.clip(RoundedCornerShape(50)).background(TG.ink.copy(alpha = 0.06f)).padding(3.dp)) {
                            // These values 1–3 index the severity label list at save, so the order
                            // must match.
                            listOf("轻微" to 1, "明显" to 2, "严重" to 3).forEach { (label, sev) ->
                                SegToggle(label, symSev == sev, { symSev = sev }, small = true)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // One log is written per selected symptom, in symptomOptions order rather than
                    // tap order. With no chips selected, onLog gets an empty list. With no
                    // severity chosen, symSev 0 gives an empty label and value 0.0. Only 严重 (3) is
                    // flagged high.
                    Button(
                        onClick = {
                            val sevLabel = listOf("", "轻微", "明显", "严重")[symSev]
                            // 按选项顺序，每个选中的症状各记一条
                            val logs = symptomOptions
                                .filter { it in symChips }
                                .map { t ->
                                    HealthLog(
                                        "symptom", t, sevLabel, symSev.toDouble(),
                                        flag = if (symSev == 3) "high" else "normal"
                                    )
                                }
                            onLog(logs)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "exercise" -> RecSheetCard("记录运动", onClose = onClose) {
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        exerciseTypes.forEach { t -> ChipPill(t, exType == t) { exType = t } }
                    }
                    Spacer(Modifier.height(10.dp))
                    // 时长 stepper（数值型）
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("时长（分钟）", color = TG.inkMed, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TG.cream)
                        ) {
                            Text(
                                "−",
                                Modifier.align(Alignment.Center),
                                fontSize = 16.sp,
                                color = TG.ink,
                                fontWeight = FontWeight.Bold
                            )
                            // Decrements only while above 5, so the floor is 5 (30 reaches 5 in
                            // five taps). The + side below has no upper bound.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clickable { if (exDur > 5) exDur -= 5 }
                            )
                        }
                        Text(
                            "$exDur",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = TG.ink,
                            modifier = Modifier.padding(horizontal = 14.dp)
                        )
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TG.cream)
                        ) {
                            Text(
                                "+",
                                Modifier.align(Alignment.Center),
                                fontSize = 16.sp,
                                color = TG.ink,
                                fontWeight = FontWeight.Bold
                            )
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clickable { exDur += 5 }
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ChipPill("轻松", exInt == "easy") { exInt = "easy" }
                        ChipPill("中等", exInt == "med") { exInt = "med" }
                        ChipPill("用力", exInt == "hard") { exInt = "hard" }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Any exInt other than easy or hard maps to 2.0. The log stores duration as
                    // the first value and the level as the second.
                    Button(
                        onClick = {
                            // 强度数值：easy=1 / med=2 / hard=3
                            val level = if (exInt == "hard") 3.0 else if (exInt == "easy") 1.0 else 2.0
                            onLog(
                                listOf(
                                    HealthLog(
                                        "exercise", exType,
                                        "$exDur 分钟 · " + FitIntensity.of(exInt).label,
                                        exDur.toDouble(), level
                                    )
                                )
                            )
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "diet" -> RecSheetCard("记录饮食", onClose = onClose) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("早餐", "午餐", "晚餐", "加餐").forEach { m -> ChipPill(m, dietMeal == m) { dietMeal = m } }
                    }
                    Spacer(Modifier.height(10.dp))
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        dietChip.forEach { t ->
                            val on = t in dietChips
                            // A new set is assigned on each toggle, for the same reason as
                            // symptoms. Removing a chip and adding it again moves it to the end of
                            // the saved items.
                            ChipPill(t, on) { dietChips = if (on) dietChips - t else dietChips + t }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    NumberField("补充说明（可选）", dietNote) { dietNote = it }
                    Spacer(Modifier.height(12.dp))
                    // The note is split on full-width comma, comma, 、, 和 or space, and empty
                    // pieces are dropped, so "a,,b c" gives [a, b, c]. Chips come first in set
                    // insertion order, then note pieces. Duplicates between the two are kept.
                    Button(
                        onClick = {
                            // 补充说明按逗号、顿号、"和"、空格拆分，拼在选中项之后
                            val extra = Regex("[，,、和 ]").split(dietNote).filter { it.isNotEmpty() }
                            val items = dietChips.toList() + extra
                            val log = HealthLog("diet", dietMeal, items.joinToString("、"))
                            log.items = items.toMutableList()
                            onLog(listOf(log))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                else -> Spacer(Modifier)
            }
        }
    }

    // 返回键关闭
    BackHandler(enabled = sheet != null) { onClose() }
}

// ── 单个记录卡：header（标题 + ×）+ body，占屏宽 88%
@Composable
private fun RecSheetCard(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // The card width is 88% of the space left after the panel's 14dp side padding.
    Box(
        Modifier
            .fillMaxWidth(0.88f)
            .shadow(16.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(TG.white)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Column {
            // 行 1：标题 + 右上 ×
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = TG.ink,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "关闭",
                        tint = TG.inkSoft,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Card bodies scroll, so tall content stays inside the card within the panel's 96dp
            // vertical inset.
            Column(
                Modifier.verticalScroll(rememberScrollState())
            ) { content() }
        }
    }
}

/**
 * The outer pill and the inner box both call onClick, and horizontal padding px is applied at both
 * levels, so the label sits 2·px from the pill edge (28dp by default).
 */
@Composable
private fun SegToggle(
    label: String,
    on: Boolean,
    onClick: () -> Unit,
    small: Boolean = false
) {
    val h = if (small) 26.dp else 32.dp
    val px = if (small) 12.dp else 14.dp
    val fs = if (small) 11.sp else 12.sp
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) TG.ink else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = px, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .padding(horizontal = px)
                .clickable(onClick = onClick),
        ) {
            // Vertical padding is (h − 18dp) / 2 per side: 7dp at 32dp, 4dp at 26dp when small.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(vertical = (h - 18.dp) / 2)
            ) {
                Text(
                    label,
                    fontSize = fs,
                    color = if (on) Color.White else TG.inkMed,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

// ── 数值输入框：白底圆角，placeholder 与输入内容居中；点击整体聚焦
@Composable
private fun NumberField(
    placeholder: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    decimal: Boolean = false,
    onValueChange: (String) -> Unit
) {
    val req = remember { FocusRequester() }
    // focusOnTap covers the whole box, padding included, so a tap anywhere on it focuses the
    // field.
    Box(
        modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .focusOnTap(req)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // placeholder 居中
        if (value.isEmpty()) {
            // Placeholders longer than 6 characters drop to 15sp so they fit on one line. The
            // explicit fontSize overrides the size from the style.
            Text(placeholder, color = TG.inkFaint, fontSize = if (placeholder.length > 6) 15.sp else 24.sp, textAlign = TextAlign.Center, maxLines = 1, style = tgTitle(24, Semibold))
        }
        BasicTextField(
            value = value,
            onValueChange = { new ->
                val filtered = new.filter { it.isDigit() || (decimal && it == '.') }
                onValueChange(filtered)
            },
            modifier = Modifier.fillMaxWidth().focusRequester(req),
            textStyle = tgTitle(24, Semibold).copy(
                color = TG.ink,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(TG.sage),
            keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            singleLine = true
        )
    }
}

// ── 灰底胶囊 chip，选中墨染反白
@Composable
private fun ChipPill(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) TG.ink else TG.ink.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            label,
            fontSize = 11.sp,
            color = if (on) Color.White else TG.inkMed,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
        )
    }
}
