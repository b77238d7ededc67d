/*
 * Wraps Material3 bottom sheets and Compose dialogs in the app's look: a full-height form sheet,
 * an action sheet, centered alerts and a full-screen layer. Every DialogButton shown here goes
 * through DialogButtonText, which runs the button's action and then calls the sheet's or dialog's
 * onDismiss. Callers therefore do not close these themselves after a choice. The small invokable
 * classes and objects hold the lambdas passed into Material and Dialog slots: zero window insets,
 * sheet content run in its column scope, the text-alert placeholder decoration and full-screen
 * content.
 */
package cn.mellatec.health.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 底部全高表单，无拖拽把手；dragDismiss=false 时下拉、返回键和点遮罩都不关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TGSheet(
    onDismiss: () -> Unit,
    background: Color = TG.cream,
    dragDismiss: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet state skips the half-expanded stop, so the sheet opens fully. statusBarsPadding
    // keeps its top below the status bar because the content insets are zeroed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.statusBarsPadding(),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetGesturesEnabled = dragDismiss,
        containerColor = background,
        dragHandle = null,
        contentWindowInsets = { TGSheetInsets() },
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = dragDismiss, shouldDismissOnClickOutside = dragDismiss),
    ) {
        // Building the wrapper and invoking it at once runs content in place; a new wrapper is
        // made on each recomposition.
        TGSheetColumnContent(content, this)()
    }
}

/** 表单顶栏：左“取消”（onCancel 为空则不显示）、居中标题、右完成键（doneEnabled=false 时不可点）。 */
@Composable
fun SheetBar(title: String, onCancel: (() -> Unit)?, doneText: String, doneEnabled: Boolean = true, onDone: () -> Unit) {
    // The title is aligned to the box center independently of the side buttons, so it stays
    // centered whether or not Cancel is shown.
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
        if (onCancel != null) {
            Box(Modifier.align(Alignment.CenterStart)) { BarText("取消", TG.inkMed, onClick = onCancel) }
        }
        Text(title, Modifier.align(Alignment.Center), color = TG.ink, style = tgBody(17, Semibold))
        // The done key always shows; doneEnabled only dims it and blocks taps through BarText.
        Box(Modifier.align(Alignment.CenterEnd)) { BarText(doneText, TG.sage, enabled = doneEnabled, onClick = onDone) }
    }
}

/** 底部操作表：标题 + 说明 + 按钮组，取消键单独一块；点任一按钮先执行其动作再关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String, message: String, buttons: List<DialogButton>, onDismiss: () -> Unit) {
    // The transparent container lets the white rounded blocks below show as separate cards, with
    // cancel buttons split off.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        dragHandle = null,
        contentWindowInsets = { ActionSheetInsets() },
    ) {
        // With the sheet insets zeroed, navigationBarsPadding here keeps the cards above the
        // navigation bar.
        Column(Modifier.navigationBarsPadding().padding(horizontal = 10.dp).padding(bottom = 10.dp)) {
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The title uses the medium ink at 13 size, smaller than an alert title, and
                    // the message line is left out when empty.
                    Text(title, color = TG.inkMed, style = tgBody(13, Semibold), textAlign = TextAlign.Center)
                    if (message.isNotEmpty()) Text(message, color = TG.inkMed, style = tgBody(13), textAlign = TextAlign.Center)
                }
                // Non-cancel buttons keep their list order and each is preceded by a divider, so a
                // divider also separates the first button from the title.
                buttons.filter { it.role != DialogButton.Role.cancel }.forEach {
                    HorizontalDivider(thickness = 0.5.dp, color = TG.border)
                    DialogButtonText(it, onDismiss, Modifier.fillMaxWidth().padding(vertical = 16.dp))
                }
            }
            // Each cancel-role button gets its own card below the group; with none, no cancel card
            // appears.
            buttons.filter { it.role == DialogButton.Role.cancel }.forEach {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
                    DialogButtonText(it, onDismiss, Modifier.fillMaxWidth().padding(vertical = 16.dp))
                }
            }
        }
    }
}

/** 居中弹窗：标题 + 说明 + 按钮（两个并排，多个竖排）。 */
@Composable
fun TGAlert(title: String, message: String, buttons: List<DialogButton>, onDismiss: () -> Unit) {
    // Dismissing the dialog by back press or an outside tap calls onDismiss without running any
    // button action.
    Dialog(onDismissRequest = onDismiss) {
        AlertCard(title, message) {
            // Exactly two buttons sit side by side with equal weight. One, three or more buttons
            // are stacked with dividers between them, and an empty list leaves only the divider
            // under the text.
            if (buttons.size == 2) {
                Row(Modifier.fillMaxWidth()) {
                    buttons.forEach { DialogButtonText(it, onDismiss, Modifier.weight(1f).padding(vertical = 13.dp)) }
                }
            } else {
                buttons.forEachIndexed { i, b ->
                    if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = TG.border)
                    DialogButtonText(b, onDismiss, Modifier.fillMaxWidth().padding(vertical = 13.dp))
                }
            }
        }
    }
}

/** 带单行输入框的弹窗，初值 initial；“确定”把输入交给 onConfirm 后关闭。 */
@Composable
fun TGTextAlert(
    title: String,
    message: String,
    initial: String,
    placeholder: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so typed text survives recomposition and a later change to initial
    // does not reset it.
    val text = remember { mutableStateOf(initial) }
    // The card sets its own width: at the platform's default dialog width a text field in the
    // window kept relayouting it (wider than 320dp under Robolectric), so the screen never idled.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AlertCard(title, message) {
            // The field sits between the text block and the buttons, inset 16dp from the card
            // edges, on its own cream rounded background.
            BasicTextField(
                text.value, { text.value = it },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 14.dp)
                    .background(TG.cream, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 9.dp),
                textStyle = tgBody(15).copy(color = TG.ink),
                singleLine = true,
                cursorBrush = SolidColor(TG.sage),
                decorationBox = { inner -> TGTextAlertContent(placeholder, text)(inner) },
            )
            Row(Modifier.fillMaxWidth()) {
                DialogButtonText(DialogButton("取消", DialogButton.Role.cancel), onDismiss, Modifier.weight(1f).padding(vertical = 13.dp))
                // Confirm reads text.value at tap time, so onConfirm gets the latest input before
                // the dialog is dismissed.
                DialogButtonText(DialogButton("确定") { onConfirm(text.value) }, onDismiss, Modifier.weight(1f).padding(vertical = 13.dp))
            }
        }
    }
}

/** 全屏弹层，铺满含系统栏的整个窗口。 */
@Composable
fun FullScreen(onClose: () -> Unit, content: @Composable () -> Unit) {
    // decorFitsSystemWindows=false lets the content draw under the status and navigation bars, so
    // the content must handle insets itself.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        FullScreenContent(content)()
    }
}

/** 弹窗卡片：白底圆角，标题与说明居中，下方接按钮区。 */
@Composable
private fun AlertCard(title: String, message: String, actions: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth(0.8f) sizes the card to 80% of the width the dialog offers; TGTextAlert relies
    // on this because it turns off the platform default width.
    Column(Modifier.fillMaxWidth(0.8f).background(Color.White, RoundedCornerShape(14.dp))) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = TG.ink, style = tgBody(17, Semibold), textAlign = TextAlign.Center)
            // An empty message drops its line entirely instead of leaving a blank gap.
            if (message.isNotEmpty()) Text(message, color = TG.inkMed, style = tgBody(13), textAlign = TextAlign.Center)
        }
        HorizontalDivider(thickness = 0.5.dp, color = TG.border)
        actions()
    }
}

/** 弹窗按钮：破坏性红字、取消中灰、其余 sage；点按先执行动作再关闭。 */
@Composable
private fun DialogButtonText(button: DialogButton, onDismiss: () -> Unit, modifier: Modifier) {
    // The when is used as a value with no else branch, so it must cover every role; a new role
    // fails to compile until it gets a colour here.
    val color = when (button.role) {
        DialogButton.Role.destructive -> TG.terracotta
        DialogButton.Role.cancel -> TG.inkMed
        DialogButton.Role.normal -> TG.sage
    }
    // tap comes before the caller's modifier, so the caller's padding lies inside the tappable
    // area.
    Text(
        button.label, Modifier.tap { button.action(); onDismiss() }.then(modifier),
        color = color, style = tgBody(17, if (button.role == DialogButton.Role.cancel) Semibold else Medium),
        textAlign = TextAlign.Center,
    )
}

/**
 * Column content of [TGSheet], run in the sheet's column scope.
 */
internal class TGSheetColumnContent(
    private val content: @Composable ColumnScope.() -> Unit,
    private val column: ColumnScope,
) {
    @Composable
    operator fun invoke() {
        // Calling it as an extension gives the content the sheet's ColumnScope, such as weight.
        column.content()
    }
}

internal object TGSheetInsets {
    /**
     * Zero on all four sides, so the sheet gets no system-bar padding.
     */
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}

/**
 * Zero on all four sides, so the action sheet gets no system-bar padding.
 */
internal object ActionSheetInsets {
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}

/**
 * Text field decoration of [TGTextAlert]: shows the placeholder while the text is empty,
 * then the inner text field.
 */
internal class TGTextAlertContent(
    private val placeholder: String,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The placeholder is drawn alongside the inner field, not in place of it, so the field
        // stays composed while empty.
        if (text.value.isEmpty()) {
            Text(placeholder, color = TG.inkFaint, style = tgBody(15))
        }
        inner()
    }
}

/**
 * Runs the content passed to [FullScreen].
 */
internal class FullScreenContent(
    private val content: @Composable () -> Unit,
) {
    /**
     * Content runs in the caller's composition; no layout or modifier is added.
     */
    @Composable
    operator fun invoke() {
        content()
    }
}
