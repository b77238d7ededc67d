/*
 * Lays out a phone-and-code verification form inside a parent column and gates the send and verify
 * actions on the caller's state. The caller owns every value and receives every edit through
 * callbacks. Apart from scroll position, the panel holds only a clock that ticks once a second
 * until retryAt, which drives the resend countdown. Sending is disabled while busy, while the name
 * is invalid, while the phone is blank and while the countdown runs. Verifying needs otpHint
 * non-null, a non-blank code, consent, a valid name and no busy state.
 */
package cn.mellatec.health.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 短信验证面板：标题说明、（可选姓名）、手机号 + 获取验证码（retryAt 前倒计时）、验证码、
 *  同意勾选、进度与错误，底部主按钮提交验证。otpHint 非空表示验证码已发出。 */
@Composable
fun ColumnScope.SMSVerifyPanel(
    title: String,
    subtitle: String,
    phone: String,
    onPhoneChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    consent: Boolean,
    onConsentChange: (Boolean) -> Unit,
    consentText: String,
    otpHint: String?,
    retryAt: Long,
    busy: Boolean,
    progress: String,
    message: String?,
    nameValid: Boolean = true,
    nameHint: String = "",
    primaryText: String,
    onSend: () -> Unit,
    onVerify: () -> Unit,
    nameField: (@Composable () -> Unit)? = null,
) {
    // The countdown's clock is Compose state, so each tick recomposes the panel and redraws the
    // wait label.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on retryAt, so a new deadline restarts the loop. The clock is read once before
    // looping, so a retryAt already in the past ends at once without any delay.
    LaunchedEffect(retryAt) {
        now = System.currentTimeMillis()
        while (now < retryAt) { delay(1000); now = System.currentTimeMillis() }
    }
    // Whole seconds left before another code may be sent, rounded up.
    val wait = ((retryAt - now + 999) / 1000).coerceAtLeast(0)
    // Example: with retryAt 2500 ms after now, wait is (2500 + 999) / 1000 = 3, so sending is
    // blocked and the label reads 3秒后重发. Once now reaches retryAt, wait is 0 and sending is
    // allowed again if the other conditions hold.
    val canSend = phone.isNotBlank() && nameValid && !busy && wait == 0L
    // weight(1f) takes the height the caller's column leaves, which is why the panel is a
    // ColumnScope extension; the primary button scrolls with the rest of the content.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
        Column(Modifier.padding(horizontal = 32.dp).padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = TG.ink, style = tgTitle(22))
            Text(subtitle, color = TG.inkMed, style = tgBody(14))
        }
        // The footer shows the name hint while the name is invalid, and otherwise otpHint, which
        // may be null.
        FormSection(footer = if (!nameValid) nameHint else otpHint) {
            if (nameField != null) FormRow { Box(Modifier.weight(1f)) { nameField() } }
            SMSFieldRow("手机号", phone, onPhoneChange, "请输入手机号", KeyboardType.Phone) {
                Text(
                    if (wait > 0) "${wait}秒后重发" else if (otpHint != null) "重新发送" else "获取验证码",
                    Modifier.tap(canSend, onSend),
                    color = if (canSend) TG.sage else TG.inkFaint, style = tgBody(15, Medium),
                )
            }
            // The code field appears only while otpHint is non-null.
            if (otpHint != null) SMSFieldRow("验证码", code, onCodeChange, "短信验证码", KeyboardType.Number)
        }
        // The whole row, not just the circle, toggles consent.
        Row(
            Modifier.padding(horizontal = 32.dp).padding(bottom = 16.dp).tap { onConsentChange(!consent) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CheckCircle(consent, 20.dp)
            Text(consentText, color = TG.inkMed, style = tgBody(13))
        }
        if (busy) Row(Modifier.padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(18.dp), color = TG.inkMed, strokeWidth = 2.dp)
            Text(progress, color = TG.ink, style = tgBody(15))
        }
        message?.let { Text(it, Modifier.padding(horizontal = 32.dp, vertical = 8.dp), color = TG.terracotta, style = tgBody(15)) }
        MedPrimaryButton(
            primaryText, Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            enabled = otpHint != null && code.isNotBlank() && consent && nameValid && !busy,
            onClick = onVerify,
        )
    }
}

/** 表单里的一行输入：左侧标签，右侧输入框（空时显示占位），trailing 接在最右。 */
@Composable
fun SMSFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The label column is a fixed 72dp so labels line up across rows; the field takes the
    // remaining width and trailing sits at the far end.
    FormRow {
        Text(label, Modifier.width(72.dp), color = TG.ink, style = tgBody(16))
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, color = TG.inkFaint, style = tgBody(16))
            BasicTextField(
                value, onValueChange, Modifier.fillMaxWidth(),
                textStyle = tgBody(16).copy(color = TG.ink),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                cursorBrush = SolidColor(TG.sage),
            )
        }
        trailing()
    }
}
