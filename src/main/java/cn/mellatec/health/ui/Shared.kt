/*
 * Shared Compose building blocks for the health screens: a chat bubble that renders inline
 * markdown, a mic/send button driven by a SpeechInput, assessment and lab-metric cards, grouped
 * form sections, buttons, chips and a blocking wait overlay. MessageBubble renders its text
 * through markdownInline and shows ZhenAvatar for the assistant. MetricRowCard is built on
 * WhiteCard and StatusPill, and ProfileChips lays out TagChip items. FormSection only supplies the
 * white container, and each FormRow draws its own divider. MicSendButton keeps a remembered base
 * text and rebuilds the input from it plus speech.transcript whenever the transcript changes.
 */
package cn.mellatec.health.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.mellatec.health.R
import cn.mellatec.health.ai.AssessCard
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.MetricItem

/** 表单分组页底色。 */
internal val FormBackground = hex("F2F2F7")

/** 轻量行内 markdown → AnnotatedString：加粗、斜体、行内代码渲染为富文本，其余字符原样。 */
internal fun markdownInline(s: String): AnnotatedString {
    // Alternation order matters: double markers come before single ones, so "**a**" becomes bold
    // "a" and not italic "*a". Each lazy group ends at the first closing marker. Unclosed markers
    // stay literal. Because "." does not match line terminators by default, markers split across
    // lines are not styled.
    val re = Regex("""\*\*(.+?)\*\*|__(.+?)__|\*(.+?)\*|`(.+?)`""")
    return buildAnnotatedString {
        var last = 0
        for (m in re.findAll(s)) {
            // Copies the plain text between the previous match and this one, so no unmatched
            // characters are lost.
            append(s.substring(last, m.range.first))
            when {
                m.groups[1] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
                m.groups[2] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[2]) }
                m.groups[3] != null -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(m.groupValues[3]) }
                else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(m.groupValues[4]) }
            }
            // range.last is inclusive, hence +1. For "a **b**" the match covers indices 2..6 and
            // last becomes 7.
            last = m.range.last + 1
        }
        // Appends the tail after the final match; with no matches at all this appends the whole
        // string unchanged.
        append(s.substring(last))
    }
}

/** 对话气泡：assistant=白底左上小角 + 36dp 头像，气泡靠左；
 *  user=sage 底白字右上小角，气泡靠右。文本走行内 markdown。 */
@Composable
fun MessageBubble(role: String, text: String) {
    // Any role other than "assistant" is drawn as the user side.
    val isAssistant = role == "assistant"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The assistant gets the avatar on the leading edge; the user gets a weighted spacer there
        // instead.
        if (isAssistant) {
            ZhenAvatar(size = 36.dp)
        } else {
            // widthIn(min = 40.dp) keeps at least a 40dp gap on the empty side even when the text
            // is long.
            Spacer(Modifier.weight(1f).widthIn(min = 40.dp))   // user: 气泡靠右
        }
        // Corner order is topStart, topEnd, bottomEnd, bottomStart, so the 4dp corner sits at the
        // top on the speaker's side.
        val bubbleShape = if (isAssistant) RoundedCornerShape(4.dp, 18.dp, 18.dp, 18.dp)
                          else RoundedCornerShape(18.dp, 4.dp, 18.dp, 18.dp)
        // An empty text is replaced by an ellipsis so the bubble still has visible content. The
        // shadow is added only for the white assistant bubble.
        Text(
            text = markdownInline(text.ifEmpty { "…" }),
            modifier = Modifier
                .widthIn(max = 240.dp)
                .then(if (isAssistant) Modifier.softShadow(bubbleShape, strength = 0.8f) else Modifier)
                .background(if (isAssistant) Color.White else TG.sage, bubbleShape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = if (isAssistant) TG.ink else Color.White,
            style = tgBody(14).copy(lineHeight = 20.sp),
        )
        if (isAssistant) {
            Spacer(Modifier.weight(1f).widthIn(min = 40.dp))   // assistant: 气泡靠左
        }
    }
}

/** 输入区按钮：输入框有字→发送；输入框空→麦克风，转写结果拼接在录音前已有文字之后；
 *  录音中→停止。未授权时先申请录音权限，拒绝则标记 speech.denied。 */
@Composable
fun MicSendButton(
    input: String,
    onInput: (String) -> Unit,
    busy: Boolean,
    speech: SpeechInput,
    onSend: () -> Unit,
) {
    // Text already in the field when recording starts; it is captured in both start paths just
    // before speech.start().
    var base by remember { mutableStateOf("") }
    val hasText = input.isNotBlank()
    // Permission result callback: on grant it captures base and starts recording like the direct
    // path; on refusal it only sets speech.denied.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) { base = input; speech.start() } else { speech.denied = true }
    }
    // Re-runs each time the transcript changes and replaces the input with base + transcript, so
    // partial results overwrite instead of piling up. Example: base "头疼", transcript "三天" gives
    // "头疼三天". An empty transcript is skipped so the typed text is not wiped.
    LaunchedEffect(speech.transcript) {   // 实时转写拼到录前文字之后
        if (speech.transcript.isNotEmpty()) onInput(base + speech.transcript)
    }
    // Scale goes 1 → 1.12 over 600ms and back, forever; it is applied only while recording.
    val pulse by rememberInfiniteTransition(label = "mic").animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "s",
    )
    val ctx = LocalContext.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .scale(if (speech.recording) pulse else 1f)
            .softShadow(CircleShape, strength = 1.5f)
            .background(
                when {
                    // Recording is checked first because the transcript fills the input, so
                    // hasText is usually true during recording as well.
                    speech.recording -> TG.terracotta
                    // Text present while busy means sending is blocked; this grey matches the case
                    // where the tap condition below is false.
                    hasText && busy -> TG.inkSoft    // 不可发送
                    else -> TG.sage                    // 发送 / 麦克风
                }, CircleShape
            )
            .tap(!hasText || speech.recording || !busy) {
                // Branch order is the priority: stop recording, then send, then start recording
                // with or without a permission request.
                when {
                    speech.recording -> speech.stop()
                    hasText -> onSend()
                    // Permission is checked at tap time. If it is already granted, recording
                    // starts directly without the launcher.
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> { base = input; speech.start() }
                    else -> permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon follows the same priority as the tap branches: stop, then send arrow, then
        // microphone.
        SFIcon(
            when { speech.recording -> "stop.fill"; hasText -> "arrow.up"; else -> "mic.fill" },
            Color.White, 20.dp,
        )
    }
}

/** 综合评估优先处理卡：左侧色带 + 优先级标签行 + 标题 + 首条措施（无则显示象限）。 */
@Composable
fun AssessPriorityCard(card: AssessCard) {
    // Maps the priority string to its label; any unrecognised value falls back to "维持".
    val tag = when (card.priority) {
        "orange" -> "生活方式优化"; "red" -> "最高关注"
        "blue" -> "重点预防"; "amber" -> "需临床排查"; else -> "维持"
    }
    // 卡片本体（左侧色带 + 标签行 + 标题 + 首条措施）
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .softShadow(RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp)).background(Color.White).height(IntrinsicSize.Min),
    ) {
        // fillMaxHeight works here because the Row is sized with IntrinsicSize.Min, so the 4dp
        // band stretches to the text column's height.
        Box(Modifier.width(4.dp).fillMaxHeight().background(card.color))
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(9.dp).background(card.color, CircleShape))
                Text(tag, color = card.color, style = tgBody(11, Semibold))
            }
            Text(card.title, color = TG.ink, style = tgBody(15, Semibold))
            // Shows the first entry of now, or the quadrant when now is empty, clipped to two
            // lines.
            Text(card.now.firstOrNull() ?: card.quadrant, color = TG.inkMed,
                style = tgBody(13).copy(lineHeight = 18.sp), maxLines = 2)
        }
    }
}

/** 综合评估档案 chip 行：按 tone 着色（1=sage，2=terracotta，其余中性）。 */
@Composable
fun ProfileChips(chips: List<ProfileSummary.Chip>) {
    FlexWrap {
        chips.forEach { c ->
            val (fg, bg, border) = when (c.tone) {
                // Tone 1 and tone 2 use their own tint background and a border at 20% alpha of the
                // text colour; every other tone is neutral on white.
                1 -> Triple(TG.sage, TG.sageTint, TG.sage.copy(alpha = .2f))
                2 -> Triple(TG.terracotta, TG.terraTint, TG.terracotta.copy(alpha = .2f))
                else -> Triple(TG.inkMed, Color.White, TG.border)
            }
            TagChip(c.text, fg = fg, bg = bg, border = border)
        }
    }
}

/** 化验单指标卡：名称 + 状态标 + 数值（含小号单位）；下行参考范围 + 说明。
 *  finding=true 且状态为正常时，状态标显示「有发现」（amber 配色）。 */
@Composable
fun MetricRowCard(m: MetricItem, finding: Boolean = false) {
    // The value colour and the pill text and colours all come from this one status.
    val st = MetricStatus.of(m.statusRaw)
    // value 情况分三类：① 数字开头（可带 < > ≤ ≥ 前缀，≤12 字符）→ 大字数值 + 单位；
    // ② ≤8 字符且说明里未出现的短文字 → 粗体小字；
    // ③ 其余 → 不显示
    val trimmed = m.value.trim()
    // Examples: "<5.6" (4 chars, "<" then a digit) and "≥ -3" (space and minus allowed) are
    // numeric. A numeric-looking value longer than 12 chars fails here and also fails the 1..8
    // text length, so it is hidden.
    val isNumericLike = trimmed.length <= 12 &&
        Regex("^[<>≤≥]?\\s*-?\\d").containsMatchIn(trimmed)
    // An empty value fails 1..8 and shows nothing. A null note counts as "", and a short value
    // already contained in the note is not repeated, since the note is printed below.
    val isTextLike = !isNumericLike &&
        trimmed.length in 1..8 && !(m.note ?: "").contains(trimmed)
    WhiteCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted inner row takes the width left over by the value. The name uses
                // weight(fill = false) so it can shrink and leave room for the pill.
                Row(modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(m.name, style = tgBody(15, Semibold), color = TG.ink,
                        modifier = Modifier.weight(1f, fill = false))
                    // The "有发现" override applies only when the parsed status is normal; any other
                    // status keeps its own pill.
                    if (finding && st == MetricStatus.normal)
                        StatusPill("有发现", TG.amber, TG.amberTint)
                    else
                        StatusPill(st.text, st.fg, st.bg)
                }
                if (isNumericLike) {
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        // The numeric case shows the raw m.value, while the text case below shows
                        // the trimmed form.
                        Text(m.value, style = tgTitle(20), color = st.valueColor)
                        if (m.unit.isNotEmpty()) Text(m.unit, style = tgBody(12),
                            color = TG.inkSoft, modifier = Modifier.padding(bottom = 2.dp))
                    }
                } else if (isTextLike) {
                    Text(trimmed, style = tgBody(15, Semibold), color = st.valueColor)
                }
            }
            // A blank reference line is omitted entirely rather than printing a bare "参考".
            if (m.reference.isNotBlank()) {
                Text("参考 ${m.reference}", style = tgBody(12), color = TG.inkSoft)
            }
            // A null or blank note is skipped.
            m.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = tgBody(13).copy(lineHeight = 19.sp), color = TG.inkMed)
            }
        }
    }
}

/** 表单分组：灰色标题 + 白底圆角卡（行间分隔线由 FormRow 逐行画）+ 底部灰色注脚，
 *  标题/注脚与行内容左对齐 16dp。 */
@Composable
internal fun FormSection(
    title: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer 16dp plus the title's own 16dp start padding lines the title up with FormRow's
    // 16dp content padding.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 22.dp)) {
        title?.let {
            Text(it, style = tgBody(13), color = hex("6D6D72"),
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp))
        }
        // Only the white rounded container is supplied here; the caller's rows fill it and draw
        // their own dividers.
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp)),
            content = content,
        )
        footer?.let {
            Text(it, style = tgBody(13), color = hex("6D6D72"),
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp))
        }
    }
}

/** 分组内一行：最小高度 minHeight（默认 44dp），传 onClick 时整行可点；
 *  showDivider=true 时在行下画 0.5dp #E5E5EA 分隔线（左缩进 16dp）。 */
@Composable
internal fun FormRow(
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    minHeight: Dp = 44.dp,
    content: @Composable RowScope.() -> Unit,
) {
    Column {
        // tap is applied before padding, so the clickable area covers the padded row and not just
        // its content.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .then(if (onClick != null) Modifier.tap(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // Callers pass showDivider = false on the last row so no line sits against the card's
        // bottom edge.
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp, color = hex("E5E5EA"),
                modifier = Modifier.padding(start = 16.dp),
            )
        }
    }
}

/** 小节眉行：左侧 13sp 粗体标题 + 由 Spacer 推到右侧的尾部插槽。 */
@Composable
internal fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = tgBody(13, Semibold), color = TG.inkMed)
        // The weighted spacer pushes trailing to the right edge; with the default empty slot it
        // just fills the space.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

/** 描边按钮：1.5dp 边框 + 圆角（默认 26dp）+ 默认 52dp 高 + 15sp medium 字；
 *  高度、圆角、文字色可由参数调整。 */
@Composable
internal fun OutlineButton(
    title: String, modifier: Modifier = Modifier,
    heightDp: Dp = 52.dp, radiusDp: Dp = 26.dp,
    textColor: Color = TG.inkMed, onClick: () -> Unit,
) {
    // Only the height is fixed here; the width comes from the caller's modifier.
    Box(
        modifier.height(heightDp)
            .border(1.5.dp, TG.border, RoundedCornerShape(radiusDp))
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = tgBody(15, Medium), color = textColor)
    }
}

/** 小真头像：圆形品牌图标。 */
@Composable
fun ZhenAvatar(size: Dp) {
    // contentDescription is null, so accessibility services treat the image as decorative. The
    // tint background shows through any transparent pixels inside the circle.
    Image(painterResource(R.drawable.brand_logo), contentDescription = null,
        modifier = Modifier.size(size).clip(CircleShape).background(TG.sageTint))
}

/** 白底圆角卡片 + soft 阴影，内容纵排并留 padding。 */
@Composable
fun WhiteCard(
    modifier: Modifier = Modifier,
    radius: Dp = 16.dp,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow is drawn before the background and the padding comes last, so the padding lies
    // inside the white card.
    Column(
        modifier
            .softShadow(RoundedCornerShape(radius), 0.6f)
            .background(Color.White, RoundedCornerShape(radius))
            .padding(padding),
        content = content,
    )
}

/** 状态小胶囊：状态色字 + 浅色底。 */
@Composable
fun StatusPill(text: String, fg: Color, bg: Color) {
    // Background before padding puts the padding inside the coloured capsule; maxLines = 1 keeps
    // the pill a single line.
    Text(
        text, color = fg, maxLines = 1, style = tgBody(11, Semibold),
        modifier = Modifier.background(bg, CircleShape).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** 描边标签：fg 字色、bg 底色、border 描边。 */
@Composable
fun TagChip(text: String, fg: Color, bg: Color, border: Color) {
    // Same ordering as StatusPill, with a 1dp border added on the same capsule shape.
    Text(
        text, color = fg, maxLines = 1, style = tgBody(13, Medium),
        modifier = Modifier.background(bg, CircleShape).border(1.dp, border, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 整页等待浮层：半透明遮罩盖住并拦下点击，中间白卡显示转圈、标题和说明。 */
@Composable
fun ParsingOverlay(title: String, message: String) {
    // tap gets an empty handler, so taps on the scrim have no effect.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).tap { },
        contentAlignment = Alignment.Center,
    ) {
        // The first 40dp padding is the card's margin from the screen edges; the 24dp after the
        // background is the card's inner spacing.
        Column(
            Modifier.padding(40.dp).background(Color.White, RoundedCornerShape(20.dp)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(Modifier.size(32.dp), color = TG.sage, strokeWidth = 3.dp)
            Text(title, color = TG.ink, style = tgBody(16, Semibold))
            Text(message, color = TG.inkMed, style = tgBody(13).copy(lineHeight = 19.sp), textAlign = TextAlign.Center)
        }
    }
}
