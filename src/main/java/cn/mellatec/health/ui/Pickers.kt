/*
 * Shows two dialog pickers, one for a 24-hour time and one for a date, and both share one row of
 * cancel and confirm actions. Each picker keeps a Material 3 state object. Confirm reads the
 * picked value from that state, passes it to onPick and then calls onDismiss, while cancel only
 * calls onDismiss. The date picker converts LocalDate to UTC-midnight milliseconds going in and
 * converts back from UTC coming out, so the day the user picked is the day returned. It also
 * renders inside ChineseLocale, which overrides the locale only for its own content.
 */
package cn.mellatec.health.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/**
 * 时间选择器（24 小时制），基于 Material 3 的 TimePicker。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TGTimePicker(hour: Int, minute: Int, onPick: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    // The state is remembered, so hour or minute arguments that change after the first composition
    // do not reset what the picker shows.
    val state = rememberTimePickerState(hour, minute, is24Hour = true)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Align.Start overrides the column's centered alignment for the title only, so the
            // clock face below stays centered.
            Text(
                "选择时间", Modifier
                    .align(Alignment.Start)
                    .padding(bottom = 16.dp),
                color = TG.inkMed, style = tgBody(15, Semibold)
            )

            TimePicker(
                state = state,
                colors = TimePickerDefaults.colors(
                    clockDialColor = TG.cream,
                    selectorColor = TG.sage,
                    containerColor = Color.White,
                    timeSelectorSelectedContainerColor = TG.sageTint,
                    timeSelectorSelectedContentColor = TG.sageInk,
                    timeSelectorUnselectedContainerColor = TG.cream,
                    timeSelectorUnselectedContentColor = TG.ink,
                    clockDialSelectedContentColor = Color.White,
                    clockDialUnselectedContentColor = TG.ink,
                ),
            )

            // Confirm reads state.hour and state.minute when it is tapped, not when the dialog
            // opens, so it reports whatever the user last set before closing.
            DialogActions(
                onCancel = onDismiss,
                onConfirm = { onPick(state.hour, state.minute); onDismiss() }
            )
        }
    }
}

/**
 * 日期选择器，基于 Material 3 的 DatePicker。
 *
 * @param maxDate 最大可选日期（含）；为 null 时不限制。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TGDatePicker(
    initial: LocalDate,
    maxDate: LocalDate? = null,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit
) {
    // DatePickerState 以 UTC 零点毫秒表示日期，存取统一按 UTC。
    val maxMs = maxDate?.let { utcMillis(it) }
    val state = rememberDatePickerState(
        initialSelectedDateMillis = utcMillis(initial),
        selectableDates = object : SelectableDates {
            // maxMs is the UTC midnight of maxDate, and the picker tests each day by its own UTC
            // midnight. So maxDate itself passes because its millis are equal, and the next day
            // fails because it is maxMs + 86,400,000. With no maxDate, every day passes.
            override fun isSelectableDate(utcTimeMillis: Long) = maxMs == null || utcTimeMillis <= maxMs
        },
    )
    // 不使用平台默认宽度，两侧留白由下方 padding 决定。
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .padding(horizontal = 16.dp) // dialog 与屏幕边间的空隙
                .background(Color.White, RoundedCornerShape(24.dp)) // dialog 白底圆角
                .padding(vertical = 12.dp), // dialog 内容和边界间的空隙
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ChineseLocale {
                DatePicker(
                    state = state,
                    title = null,
                    headline = null,
                    showModeToggle = false,
                    colors = DatePickerDefaults.colors(containerColor = Color.White, selectedDayContainerColor = TG.sage, todayDateBorderColor = TG.sage, todayContentColor = TG.sage),
                )
            }

            // The column has only vertical inner padding, so this Box gives the action row its own
            // 20dp side inset inside the white card.
            Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart){
                // If no day is selected, confirm skips onPick and only closes the dialog.
                DialogActions(
                    onCancel = onDismiss,
                    onConfirm = {
                        val ms = state.selectedDateMillis
                        if (ms != null) {
                            // The conversion uses UTC, matching utcMillis. Using the device zone
                            // instead would move the result back one day in any zone west of UTC.
                            onPick(
                                Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)
                                    .toLocalDate()
                            )
                        }
                        onDismiss()
                    }
                )
            }
        }
    }
}

/** 本地日期 → DatePickerState 用的 UTC 零点毫秒。 */
private fun utcMillis(date: LocalDate): Long = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

/** 以简体中文 Locale 覆盖 LocalConfiguration 后渲染 content。 */
@Composable
fun ChineseLocale(content: @Composable () -> Unit){
    val config = LocalConfiguration.current
    // Configuration(config) makes a copy, so setLocale does not change the ambient configuration.
    // Keying remember on config rebuilds the copy whenever the real configuration changes, for
    // example on rotation.
    val cfg = remember(config) { Configuration(config).apply { setLocale(Locale.SIMPLIFIED_CHINESE) } }
    // Only composables inside content see the overridden configuration, and everything outside
    // keeps the device locale.
    CompositionLocalProvider(LocalConfiguration provides cfg, content = content)
}

/** 取消/确定左右排列 */
@Composable
private fun DialogActions(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Arrangement.End packs both labels against the right edge, in the order they are declared.
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.End, // 取消、确定按钮对齐右边
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "取消", Modifier
                .tap(onClick = onCancel)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = TG.inkMed, style = tgBody(16, Medium)
        )
        // Confirm is declared last, so it sits at the far right, next to cancel.
        Text(
            "确定", Modifier
                .tap(onClick = onConfirm)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = TG.sage, style = tgBody(16, Semibold)
        )
    }
}
