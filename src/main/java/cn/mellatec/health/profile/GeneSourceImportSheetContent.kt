/*
 * Renders a two-stage sheet for fetching gene reports, whose whole state lives in MutableState
 * holders passed in from outside; the composable only reads and writes them and recomposes when
 * they change. The verified flag picks the stage. First, an SMS panel collects phone, code and
 * consent and launches the send and verify steps on the given scope. Once verified, a scrollable
 * body shows either the subject list or, after a subject is chosen, that subject's reports. A top
 * bar offers closing and stepping back, and both are disabled while busy is true.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.SMSVerifyPanel
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, since every constructor argument is shared with the caller. expiresAt
 * is compared with System.currentTimeMillis, so it holds epoch milliseconds.
 */
internal class GeneSourceImportSheetContent(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val verified: MutableState<Boolean>,
    private val selected: MutableState<GeneSourceSubject?>,
    private val message: MutableState<String?>,
    private val reports: MutableState<List<GeneSourceReport>>,
    private val otp: MutableState<GeneSourceOTP?>,
    private val grant: MutableState<String?>,
    private val subjects: MutableState<List<GeneSourceSubject>>,
    private val code: MutableState<String>,
    private val pending: MutableState<GeneSourceReport?>,
    private val phone: MutableState<String>,
    private val consent: MutableState<Boolean>,
    private val retryAt: MutableLongState,
    private val progress: MutableState<String>,
    private val expiresAt: MutableLongState,
    private val scope: CoroutineScope,
    private val confirmImport: MutableState<Boolean>,
) {

    /**
     * Declared on ColumnScope so the body below can use weight(1f) to take the height left under
     * the fixed 56 dp bar.
     */
    @Composable
    fun ColumnScope.Content() {
        Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
            Box(Modifier.align(Alignment.CenterStart)) {
                // The close button is inert while busy is true.
                BarText("关闭", TG.ink, enabled = !busy.value) { onDismiss() }
            }
            Text("从云杉获取报告", Modifier.align(Alignment.Center), color = TG.ink, style = tgBody(17, Semibold))
            // The right-hand action exists only after verification, because before that there is
            // no subject or report step to go back from.
            if (verified.value) {
                Box(Modifier.align(Alignment.CenterEnd)) {
                    // Leaves the report list, or starts the verification over when no subject is chosen
                    BarText(
                        if (selected.value == null) "重新验证" else "受检人",
                        TG.sage,
                        enabled = !busy.value,
                    ) {
                        // Clears any old error first so it does not linger on the step being
                        // returned to.
                        message.value = null
                        if (selected.value != null) {
                            selected.value = null
                            // Dropping the reports together with the subject keeps the next
                            // subject's screen from showing the previous list.
                            reports.value = emptyList()
                        } else {
                            // Phone and consent are not passed here, so the typed number and
                            // consent choice are outside this reset.
                            reset(otp, grant, verified, subjects, selected, reports, code, pending)
                        }
                    }
                }
            }
        }
        if (!verified.value) {
            SMSVerifyPanel(
                title = "验证手机号",
                subtitle = "输入基因检测时登记的手机号，验证后选择受检人和报告。",
                phone = phone.value,
                onPhoneChange = {
                    if (it != phone.value) {
                        // Only a real change of number is handled, so an identical value never
                        // discards a code that was already sent.
                        phone.value = it
                        // A code sent to the old number cannot verify the new one, so the pending
                        // OTP and the typed code are dropped and the user must send again.
                        if (otp.value != null) {
                            otp.value = null
                            code.value = ""
                        }
                    }
                },
                code = code.value,
                onCodeChange = { code.value = it },
                consent = consent.value,
                onConsentChange = { consent.value = it },
                consentText = "我同意获取基因报告并用于本机健康管理。报告保存在本机，小真会通过安全连接读取检测结果，为你生成健康指导。",
                otpHint = otp.value?.let { "验证码已发送至 ${it.phone_hint}，5 分钟内有效" },
                retryAt = retryAt.value,
                busy = busy.value,
                progress = progress.value,
                message = message.value,
                primaryText = "验证并查询",
                onSend = { run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在发送验证码…") { sendGeneSourceOtp(phone, otp, retryAt, expiresAt, code) } },
                onVerify = {
                    otp.value?.let { current ->
                        if (!busy.value) {
                            // Expiry is checked locally before any request. For example, with
                            // expiresAt at 1000 and the clock at 1001, the message is shown and
                            // verify is not launched. The enclosing checks also make the tap do
                            // nothing without a sent OTP or while busy.
                            if (expiresAt.value < System.currentTimeMillis()) message.value = "验证码已过期，请重新获取。"
                            else run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在验证并查询受检人…") { verifyGeneSourceOtp(phone, current, code, grant, verified, otp, subjects) }
                        }
                    }
                },
            )
        } else {
            // weight(1f) lets the scrolling body fill the remaining sheet height, so long lists
            // scroll beneath the bar.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
                // A null selection shows the subject picker, and any chosen subject shows its
                // reports.
                when (val subject = selected.value) {
                    null -> FormSection("选择当前用户对应的受检人") { GeneSourceImportFormSection(subjects, grant, scope, busy, progress, message, otp, verified, selected, reports, code, pending) }
                    else -> FormSection("${subject.name}的报告") { GeneSourceImportFormContent(reports, selected, grant, scope, busy, progress, message, otp, verified, subjects, code, pending, confirmImport) }
                }
                // The spinner row appears only while busy, showing the current progress text under
                // the section.
                if (busy.value) Row(Modifier.padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = TG.inkMed, strokeWidth = 2.dp)
                    Text(progress.value, color = TG.ink, style = tgBody(15))
                }
                // In this stage errors are drawn here. Before verification, the same message is
                // handed to the SMS panel instead.
                message.value?.let { Text(it, Modifier.padding(horizontal = 32.dp, vertical = 8.dp), color = TG.terracotta, style = tgBody(15)) }
            }
        }
    }
}
