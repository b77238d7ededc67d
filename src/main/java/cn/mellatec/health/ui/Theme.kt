/*
 * Shared styling helpers for the Compose UI. hex turns the palette strings in TG into Colors, the
 * text builders wrap a size and weight in a TextStyle, and the modifiers add TG-tinted shadows,
 * clicks without ripples and bordered white cards. TGTheme maps TG colors onto a Material3 light
 * scheme for its content.
 */
package cn.mellatec.health.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Semibold = FontWeight.SemiBold
val Medium = FontWeight.Medium
val Bold = FontWeight.Bold

/**
 * The "#" is stripped and then re-added, so "F5F0E8" and "#F5F0E8" give the same color. Six digits
 * parse as opaque RGB and eight as AARRGGBB. Android's parseColor throws IllegalArgumentException
 * on text it cannot parse.
 */
fun hex(s: String): Color {
    val cleaned = s.removePrefix("#")
    return Color(android.graphics.Color.parseColor("#$cleaned"))
}

/**
 * Sizes are in sp. This gives the same style as tgBody except that the default weight is Bold.
 */
fun tgTitle(size: Int, weight: FontWeight = FontWeight.Bold): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight
)

fun tgBody(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight
)

/**
 * Overload for fractional sizes, such as 13.5, that the Int version cannot express.
 */
fun tgBody(size: Double, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight
)

/**
 * Elevation scales linearly with strength, so 2f gives 6dp, as cardShadow does, and 0f draws no
 * shadow. The shadow is tinted with TG.ink.
 */
fun Modifier.softShadow(
    shape: Shape = RoundedCornerShape(16.dp),
    strength: Float = 1f
): Modifier = this.shadow(
    elevation = (3f * strength).dp,
    shape = shape,
    ambientColor = TG.ink.copy(alpha = 0.25f),
    spotColor = TG.ink.copy(alpha = 0.18f)
)

/**
 * Fixed 6dp shadow, the same height as softShadow with strength 2f, but with a slightly stronger
 * spot alpha of 0.2.
 */
fun Modifier.cardShadow(shape: Shape = RoundedCornerShape(16.dp)): Modifier = this.shadow(
    elevation = 6.dp,
    shape = shape,
    ambientColor = TG.ink.copy(alpha = 0.25f),
    spotColor = TG.ink.copy(alpha = 0.2f)
)

/** 无水波纹的点击；enabled=false 时不响应。 */
fun Modifier.tap(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = null, indication = null, enabled = enabled, onClick = onClick)

/** 点击整块区域即把焦点交给 [requester] 对应的输入框。 */
fun Modifier.focusOnTap(requester: FocusRequester): Modifier = this.tap { requester.requestFocus() }

fun rounded(r: Dp): RoundedCornerShape = RoundedCornerShape(r)

@Composable
fun TGTheme(content: @Composable () -> Unit) {
    // Only these roles are set. Every other Material role keeps the default from lightColorScheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = TG.sage,
            onPrimary = Color.White,
            secondary = TG.sageDeep,
            background = TG.cream,
            onBackground = TG.ink,
            surface = Color.White,
            onSurface = TG.ink,
            outline = TG.border
        ),
        content = content
    )
}

/**
 * Background and border share one radius, so the 1dp border follows the fill's corners. The border
 * is applied after the background, so it is drawn on top of it.
 */
fun Modifier.archiveCard(radius: Dp = 18.dp): Modifier = this
    .background(Color.White, RoundedCornerShape(radius))
    .border(1.dp, TG.border, RoundedCornerShape(radius))
