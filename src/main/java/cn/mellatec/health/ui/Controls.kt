/*
 * Stateless Compose building blocks for the health screens: a segmented picker, a stepper,
 * buttons, animated progress rings, mini bar trends, tag clouds, cards, dividers, check circles
 * and a borderless text field. Callers own all state and pass the current value (selection,
 * progress, checked flag, text) while receiving changes through lambdas, so a control updates only
 * when the caller recomposes it with new values. Ring is the shared drawing primitive: ScoreRing
 * and DoseRing turn their numbers into a fraction and hand it to Ring. DietTags lays out through
 * FlexWrap, which wraps FlowRow.
 */
package cn.mellatec.health.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one equal-weight segment per option and highlights every segment whose value equals
 * selected by ==, so none lights up if nothing matches. A tap only calls onSelect with that
 * segment's value, and the highlight moves once the caller passes the new selected.
 */
@Composable
fun <T> SegmentedPicker(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(9.dp))
            .padding(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((v, label) in options) {
            val sel = v == selected
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .then(if (sel) Modifier.softShadow(RoundedCornerShape(7.dp), 0.8f)
                        .background(Color.White, RoundedCornerShape(7.dp)) else Modifier)
                    .tap { onSelect(v) },
                contentAlignment = Alignment.Center,
            ) {
                // The selected label switches from Medium to Semibold weight, and maxLines = 1
                // keeps long labels inside the fixed 34dp height.
                Text(label, color = TG.ink, maxLines = 1, style = tgBody(13, if (sel) Semibold else Medium))
            }
        }
    }
}

/** 分段 − / + */
@Composable
fun TGStepper(onMinus: () -> Unit, onPlus: () -> Unit, canMinus: Boolean = true, canPlus: Boolean = true) {
    // Each half is a 46dp hit area; canMinus and canPlus set the glyph color and are passed to tap
    // together with the callback.
    Row(
        Modifier.height(32.dp).background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(46.dp).fillMaxHeight().tap(canMinus, onMinus), contentAlignment = Alignment.Center) {
            Text("−", color = if (canMinus) TG.ink else TG.inkFaint, fontSize = 20.sp)
        }
        // The 1dp separator is 18dp tall, shorter than the 32dp row, so it does not touch the top
        // or bottom edges.
        Box(Modifier.width(1.dp).height(18.dp).background(TG.inkFaint.copy(alpha = 0.5f)))
        Box(Modifier.width(46.dp).fillMaxHeight().tap(canPlus, onPlus), contentAlignment = Alignment.Center) {
            Text("+", color = if (canPlus) TG.ink else TG.inkFaint, fontSize = 20.sp)
        }
    }
}

/** 主 CTA（圆角16，vPad 16，17 Semibold） */
@Composable
fun MedPrimaryButton(title: String, modifier: Modifier = Modifier, enabled: Boolean = true, sf: String? = null, onClick: () -> Unit) {
    // Background and tap come before the padding, so the colored shape and the tap area span the
    // padded height. When enabled is false, the fill switches to the faint color and the flag goes
    // to tap.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (enabled) ArchivePalette.accent else TG.inkFaint, RoundedCornerShape(16.dp))
            .tap(enabled, onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 6dp gap appear only when sf is non-null; otherwise only the title is
        // centered.
        if (sf != null) { SFIcon(sf, Color.White, 18.dp); Spacer(Modifier.width(6.dp)) }
        Text(title, color = Color.White, style = tgBody(17, Semibold))
    }
}

/** 次级按钮：白底描边 */
@Composable
fun SoftButton(title: String, modifier: Modifier = Modifier, sf: String? = null, onClick: () -> Unit) {
    // Unlike MedPrimaryButton, this row does not fill the width, so its width comes from the
    // caller's modifier or its content. It has no enabled flag.
    Row(
        modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, ArchivePalette.border, RoundedCornerShape(14.dp))
            .tap { onClick() }
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sf != null) { SFIcon(sf, ArchivePalette.ink, 16.dp); Spacer(Modifier.width(6.dp)) }
        Text(title, color = ArchivePalette.ink, style = tgBody(15, Medium))
    }
}

/** 圆环进度，动画填充 */
@Composable
fun Ring(progress: Float, fill: Color, track: Color, size: Dp, lineWidth: Dp, content: @Composable BoxScope.() -> Unit) {
    // Progress is clamped before animating, so 1.3 draws a full circle and -0.2 an empty one. The
    // animation then runs from the current value toward each new target.
    val animated by animateFloatAsState(progress.coerceIn(0f, 1f), label = "ring")
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // A stroke is centered on its path, so the arc box is inset by half the stroke and
            // shrunk by a full stroke to keep the ring inside the canvas. For example, a 64dp box
            // with a 7dp line spans 3.5 to 60.5.
            val sw = lineWidth.toPx()
            val inset = sw / 2
            drawArc(track, 0f, 360f, false, topLeft = Offset(inset, inset),
                size = Size(this.size.width - sw, this.size.height - sw), style = Stroke(width = sw))
            // The fill starts at -90°, the top of the circle, and sweeps clockwise by 360 ×
            // animated; at 0.25 it sweeps 90°, with rounded ends.
            drawArc(fill, -90f, 360f * animated, false, topLeft = Offset(inset, inset),
                size = Size(this.size.width - sw, this.size.height - sw),
                style = Stroke(width = sw, cap = StrokeCap.Round))
        }
        // Content is emitted after the Canvas, so it sits centered above both arcs.
        content()
    }
}

/** 分数环 */
@Composable
fun ScoreRing(score: Int, color: Color, diameter: Dp = 64.dp) {
    // The score maps to a fraction, so 85 becomes 0.85 and anything over 100 is clamped by Ring to
    // a full circle. The line is 11% of the diameter (64dp gives 7.04dp), and the track is the
    // same color at 12% alpha.
    Ring(score / 100f, color, color.copy(alpha = 0.12f), diameter, diameter * 0.11f) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Text sizes scale with the diameter: at 64dp the number uses 0.32 × 64 = 20.48,
            // truncated to 20, and the unit label uses 8.96sp.
            Text("$score", color = TG.ink, style = tgTitle((diameter.value * 0.32f).toInt()))
            Text("分", color = TG.inkMed, fontSize = (diameter.value * 0.14f).sp, modifier = Modifier.offset(y = (-2).dp))
        }
    }
}

/** 药物今日完成度小环 */
@Composable
fun DoseRing(done: Int, total: Int, diameter: Dp = 44.dp) {
    // The total == 0 guard avoids dividing by zero and shows an empty ring; 2 of 3 gives about
    // 0.667.
    val p = if (total == 0) 0f else done.toFloat() / total
    // The accent color appears only when done equals a positive total. Both 0/0 and done > total
    // keep the tone color, and Ring clamps the latter to a full circle.
    val c = if (done == total && total > 0) ArchivePalette.accent else MedPalette.tone
    Ring(p, c, MedPalette.tint, diameter, 5.dp) {
        // At the default 44dp, the label size is 0.27 × 44 = 11.88, truncated to 11.
        Text("$done/$total", color = ArchivePalette.ink, style = tgTitle((diameter.value * 0.27f).toInt(), Semibold))
    }
}

/** 迷你柱状趋势，最后一根高亮 */
@Composable
fun WeekBars(values: List<Int>, color: Color, modifier: Modifier = Modifier) {
    // Bars are bottom-aligned in a 40dp row, so they grow upward, with 4dp between them.
    Row(modifier.height(40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
        // Each bar is v% of 40dp with a 3dp floor: 50 gives 20dp and 0 gives 3dp. Only the last
        // index is drawn in the full color; earlier bars use 35% alpha.
        values.forEachIndexed { i, v ->
            Box(
                Modifier.weight(1f).height(maxOf(3f, v / 100f * 40f).dp)
                    .background(if (i == values.size - 1) color else color.copy(alpha = 0.35f), RoundedCornerShape(2.dp)),
            )
        }
    }
}

/** 胶囊标签云 */
@Composable
fun DietTags(tags: List<String>, color: Color) {
    // Background is applied before padding, so each pill's tinted capsule includes its 8dp × 5dp
    // inner padding. Tags wrap with 6dp gaps in both directions.
    FlexWrap(spacing = 6.dp) {
        tags.forEach {
            Text(
                it, color = color, maxLines = 1, style = tgBody(12, Medium),
                modifier = Modifier.background(color.copy(alpha = 0.11f), CircleShape).padding(horizontal = 8.dp, vertical = 5.dp),
            )
        }
    }
}

/** 白底+soft阴影，默认圆角14 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    radius: Dp = 14.dp,
    shadowAlpha: Float = 0.7f,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow modifier comes before the white background, so the same rounded shape casts the
    // shadow and is filled. The card always fills the available width.
    Column(
        modifier
            .fillMaxWidth()
            .softShadow(RoundedCornerShape(radius), shadowAlpha)
            .background(Color.White, RoundedCornerShape(radius)),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun RowDivider(indent: Dp = 0.dp) {
    // Start padding shortens the line only on the leading side, for dividers aligned under
    // indented row content.
    HorizontalDivider(
        modifier = Modifier.padding(start = indent),
        thickness = 0.5.dp,
        color = hex("E5E5EA"),
    )
}

/** 自动换行排布，行内与行间同一间距。 */
@Composable
fun FlexWrap(spacing: Dp = 8.dp, content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) { content() }
}

/** 圆形勾选：选中为 sage 实心白勾，未选为描边空心圆。 */
@Composable
fun CheckCircle(checked: Boolean, size: Dp = 22.dp) {
    Box(
        Modifier.size(size)
            .then(if (checked) Modifier.background(TG.sage, CircleShape) else Modifier.border(1.5.dp, TG.inkFaint, CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        // The checkmark is 60% of the circle, so 13.2dp at the default 22dp; an unchecked circle
        // has no icon.
        if (checked) SFIcon("checkmark", Color.White, size * 0.6f)
    }
}

/** 主按钮：sage 实底胶囊，52dp 高，与 OutlineButton 成对。 */
@Composable
fun PrimaryButton(title: String, onClick: () -> Unit) {
    // A corner radius of 26dp is half the 52dp height, so the ends are full semicircles. No
    // enabled flag is passed to tap.
    Box(
        Modifier.fillMaxWidth().height(52.dp).background(TG.sage, RoundedCornerShape(26.dp)).tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Color.White, style = tgBody(16, Semibold))
    }
}

/** 表单行内文字按钮（sage 字，整行可点）；enabled=false 时变灰不响应。 */
@Composable
fun TGButton(title: String, enabled: Boolean = true, onTap: () -> Unit) {
    // tap is applied before the padding, so the whole padded, full-width row responds, not just
    // the text glyphs.
    Text(
        title, Modifier.fillMaxWidth().tap(enabled, onTap).padding(horizontal = 16.dp, vertical = 12.dp),
        color = if (enabled) TG.sage else TG.inkFaint, style = tgBody(16),
    )
}

/** 无边框输入框：空时显示占位；multiline=true 时可多行。 */
@Composable
fun TGTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    multiline: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The placeholder is drawn beneath the field in the same Box and disappears as soon as value
    // becomes non-empty.
    Box(modifier.fillMaxWidth()) {
        if (value.isEmpty()) Text(placeholder, color = TG.inkFaint, style = tgBody(16))
        // singleLine is the inverse of multiline, and the sage cursor brush matches the sage
        // buttons.
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth(),
            textStyle = tgBody(16).copy(color = TG.ink),
            singleLine = !multiline,
            cursorBrush = SolidColor(TG.sage),
        )
    }
}
