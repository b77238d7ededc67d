package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ai.CheckupSourceFailure
import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport
import cn.mellatec.health.ai.CheckupSourceService
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.FormBackground
import cn.mellatec.health.ui.tgBody

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CheckupSourceImportView(onDismiss: () -> Unit, onImported: (importedCount: Int, summary: String) -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val verified = remember { mutableStateOf(false) }
    val otp = remember { mutableStateOf<CheckupSourceOTP?>(null) }
    val pollMs = remember { mutableLongStateOf(0L) }
    val startMs = remember { mutableLongStateOf(0L) }
    val grant = remember { mutableStateOf<String?>(null) }
    // Prefilled from the first personal profile's display name, or empty when there is none.
    val examinee = remember { mutableStateOf(Store.shared.personals.firstOrNull()?.displayName ?: "") }
    val organizations = remember { mutableStateOf<List<CheckupSourceOrganization>?>(null) }
    val query = remember { mutableStateOf("") }
    val organization = remember { mutableStateOf<CheckupSourceOrganization?>(null) }
    val reports = remember { mutableStateOf<List<CheckupSourceReport>>(emptyList()) }
    val pending = remember { mutableStateOf<CheckupSourceReport?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val confirming = remember { mutableStateOf(false) }
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Refreshes nowMs once a second while the sheet is shown.
    LaunchedEffect(Unit) {
        // The loop ends when the sheet leaves composition and its effect is cancelled.
        while (true) {
            delay(1000)
            nowMs.longValue = System.currentTimeMillis()
        }
    }
    val scope = rememberCoroutineScope()

    // Eleven digits: a leading 1, then 3–9, then nine more. For example, 13812345678 matches;
    // 12812345678 does not.
    val validPhone = "^1[3-9][0-9]{9}$".toRegex().matches(phone.value)
    // Exactly six digits.
    val validCode = "^[0-9]{6}$".toRegex().matches(code.value)
    // The trimmed name is what the service receives and what the confirmation shows.
    val trimmed = examinee.value.trim()

    fun reset() {
        otp.value = null; grant.value = null; organizations.value = null
        organization.value = null; reports.value = emptyList(); code.value = ""; pending.value = null
    }
    fun failed(e: Exception) {
        // A failure that needs verification wipes the OTP, grant, organizations and reports, so
        // the user must request and enter a new code. Any other failure keeps progress and only
        // shows its message.
        if (e is CheckupSourceFailure && e.needsVerification) reset()
        message.value = e.message
    }
    // busy disables every action and dismissal until the block ends. finally clears it even on
    // failure, and the enabled checks keep a second block from starting while one runs.
    fun run(text: String, block: suspend () -> Unit) {
        busy.value = true; status.value = text; message.value = null
        scope.launch {
            try { block() } catch (e: Exception) { failed(e) } finally { busy.value = false }
        }
    }
    suspend fun loadReports(token: String, org: CheckupSourceOrganization) {
        status.value = "正在查询报告…"
        // organization is set only after the reports load, so a failed lookup keeps the earlier
        // selection.
        reports.value = CheckupSourceService.reports(token, trimmed, org.code)
        organization.value = org
    }
    // Looks up the organizations for the examinee and opens the only one that has reports.
    suspend fun discover(token: String) {
        status.value = "正在查找体检机构（约 10 秒）…"
        val list = CheckupSourceService.organizations(token, trimmed)
        // Clears the old filter so it cannot hide entries in the new list.
        query.value = ""
        organizations.value = list
        // singleOrNull gives null when none or several organizations have reports; then the user
        // picks from the list. Organizations with zero reports never count.
        val single = list.filter { it.reportCount > 0 }.singleOrNull()
        if (single != null) loadReports(token, single)
    }

    @Composable
    fun TextRow(value: String, onChange: (String) -> Unit, placeholder: String, type: KeyboardType, enabled: Boolean, showDivider: Boolean = true) {
        val focus = remember { FocusRequester() }
        // requestFocus throws if the requester is not attached yet; runCatching ignores that so a
        // row tap cannot crash.
        FormRow(showDivider, { runCatching { focus.requestFocus() } }) {
            BasicTextField(value = value, onValueChange = onChange, enabled = enabled, singleLine = true,
                textStyle = tgBody(17).copy(color = TG.ink),
                cursorBrush = SolidColor(TG.sage),
                keyboardOptions = KeyboardOptions(keyboardType = type),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                decorationBox = { inner ->
                    Box {
                        if (value.isEmpty()) Text(placeholder, style = tgBody(17), color = TG.inkFaint)
                        inner()
                    }
                })
        }
    }

    @Composable
    fun ActionRow(title: String, enabled: Boolean, showDivider: Boolean = true, onClick: () -> Unit) {
        FormRow(showDivider, if (enabled) onClick else null) {
            Text(title, style = tgBody(17), color = if (enabled) TG.sage else TG.inkFaint)
        }
    }

    @Composable
    fun OrgRow(org: CheckupSourceOrganization, showDivider: Boolean) {
        // Rows cannot be tapped while busy, and a tap does nothing without a grant.
        FormRow(showDivider, if (!busy.value) {
            {
                val token = grant.value
                if (token != null) run("正在查询报告…") { loadReports(token, org) }
            }
        } else null) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(org.name, style = tgBody(17), color = TG.ink)
                // Empty parts are dropped before joining with " · ", so no stray separators
                // appear. take(10) keeps the first ten characters of the date.
                val details = listOf(
                    org.province,
                    if (org.reportCount > 0) "${org.reportCount} 份报告" else "",
                    if (org.latestExamDate.isNotEmpty()) "最近 ${org.latestExamDate.take(10)}" else "",
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                Text(details, style = tgBody(13), color = TG.inkMed)
            }
        }
    }

    // The sheet cannot be dismissed while a request is running.
    TGSheet(onDismiss = { if (!busy.value) onDismiss() }, background = if (grant.value == null) TG.cream else FormBackground, dragDismiss = !busy.value) {
        Column(
            modifier = Modifier.fillMaxWidth().then(if (grant.value == null) Modifier else Modifier.background(FormBackground)),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            RadiantBarChrome(
                title = "导入体检报告",
                onCancel = (if (busy.value) null else onDismiss))
            Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                RadiantFormSection("受检人") { TextRow(examinee.value, { examinee.value = it }, "例如：张三", KeyboardType.Unspecified, !busy.value) }
                RadiantFormSection("真实身份验证") {
                    // Non-digits are dropped, so a pasted "138 1234 5678" becomes 13812345678. The
                    // field locks once a code has been sent.
                    TextRow(phone.value, { phone.value = it.filter(Char::isDigit) }, "手机号", KeyboardType.Number, !busy.value && otp.value == null)
                    if (otp.value != null) {
                        TextRow(code.value, { code.value = it.filter(Char::isDigit) }, "六位验证码", KeyboardType.Number, !busy.value && grant.value == null)
                    }
                    ActionRow("发送验证码", grant.value == null && otp.value == null && validPhone && !busy.value, showDivider = false) {
                        run("正在发送验证码…") {
                            otp.value = CheckupSourceService.sendOtp(phone.value)
                            startMs.longValue = System.currentTimeMillis()
                            // 4000 ms is used when the OTP gives no poll interval.
                            pollMs.longValue = (otp.value?.pollIntervalMs ?: 4000).toLong()
                            status.value = "验证码已发送到 ${phone.value}"
                            message.value = null
                        }
                    }
                    ActionRow("完成手机授权", validCode && otp.value != null && grant.value == null && !busy.value, showDivider = false) {
                        run("正在确认手机授权…") {
                            // The button is enabled only while an OTP is pending.
                            val result = CheckupSourceService.verifyOtp(otp.value!!.checkupsourceOtpToken, code.value)
                            grant.value = result.grantToken; verified.value = result.verified
                            // Clearing otp hides the code field, and the set grant keeps both
                            // phone actions disabled.
                            otp.value = null; code.value = ""
                            status.value = if (result.verified) "手机身份已实名" else "授权令牌已签发。外部来源如要求官方码，会在下一步提示。"
                            message.value = null
                            // Discovery runs inside the same block as verification, so busy stays
                            // true across both steps.
                            grant.value?.let { discover(it) }
                        }
                    }
                    if (grant.value != null && !verified.value) {
                        Surface(Modifier.padding(16.dp), color = AmberSoft, shape = RoundedCornerShape(8.dp)) {
                            Text("这条授权链路未要求官方码。外部来源如果要求完成鉴权，应用会停止同步并提示替代方案。", color = TG.ink, style = tgBody(13), modifier = Modifier.padding(12.dp))
                        }
                    }
                }
                organizations.value?.let { list ->
                    val visible = if (query.value.isBlank()) list else list.filter { it.name.contains(query.value, true) || it.province.contains(query.value, true) }
                    RadiantFormSection("体检机构", "共 ${list.size} 家，已选择后可切换其他机构", bottomInset = 18.dp) {
                        // The search field appears only for more than five organizations.
                        if (list.size > 5) {
                            TextRow(query.value, { query.value = it }, "搜索机构或省份", KeyboardType.Unspecified, !busy.value)
                        }
                        // Every row but the last gets a divider.
                        visible.forEachIndexed { i, it -> OrgRow(it, i < visible.lastIndex) }
                    }
                }
                if (reports.value.isNotEmpty()) {
                    RadiantFormSection("体检报告") {
                        val list = reports.value
                        list.forEachIndexed { i, it ->
                            ActionRow("${it.title}（${it.examDate.take(10)}）", !busy.value, i < list.lastIndex) {
                                pending.value = it
                                confirming.value = true
                            }
                        }
                    }
                }
                if (status.value.isNotEmpty()) RadiantInfoCard(status.value)
                message.value?.let { Text(it, style = tgBody(13), color = RedSoft, modifier = Modifier.padding(horizontal = 22.dp)) }
                // Before a grant exists, the privacy notice is shown; after it, the reprocessing
                // actions replace it.
                if (grant.value == null) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = RedSoft.copy(alpha = .1f)) {
                        Text("本地优先：完成手机身份验证后，只发送机构、姓名和日期做来源匹配，不上传图片、电子病历或下载密钥。", style = tgBody(13), color = TG.ink, modifier = Modifier.fillMaxWidth().padding(14.dp))
                    }
                } else {
                    RadiantFormSection("导入状态") {
                        ActionRow("按医院来源重新处理", organization.value != null && !busy.value, showDivider = false) {
                            run("正在重新处理报告…") {
                                organization.value?.let { loadReports(grant.value!!, it) }
                            }
                        }
                        ActionRow("重新查找体检机构", !busy.value, showDivider = false) {
                            // The phone number is kept, but the grant is cleared, so the phone
                            // must be verified again.
                            reset()
                            status.value = ""
                            message.value = null
                        }
                    }
                }
            }
        }
    }

    if (confirming.value) {
        // Empty strings stand in when no report is pending.
        val title = pending.value?.title ?: ""
        val date = pending.value?.examDate?.take(10) ?: ""
        ActionSheet(
            "确认将这份报告用于当前用户的健康管理？",
            "受检人：$trimmed\n报告：$title（$date）\n请确认报告属于当前健康档案的用户。同一份报告再次导入会更新，随后按新报告重新生成计划。",
            listOf(
                DialogButton("确认导入") {
                    // Values are read at tap time, and the import runs only if report, grant and
                    // organization are all present.
                    val report = pending.value
                    val token = grant.value
                    val org = organization.value
                    if (report != null && token != null && org != null) {
                        run("正在获取并保存报告…") {
                            val raw = CheckupSourceService.fetchCiphertext(token, trimmed, org.code, report)
                            // Parsing runs on Dispatchers.Default to keep it off the main thread.
                            val imported = withContext(Dispatchers.Default) { ReportImport.importCheckupSource(raw, report) }
                            // Each summary line is stored before insights are updated from the
                            // same import.
                            ReportSummaryText.render(imported).forEach(Store.shared::importProfileReportLine)
                            Insights.importProfileReport(imported.source)
                            onImported(imported.documents.size, "已从${org.name}导入体检报告")
                            // The sheet closes only after onImported has received the count and
                            // summary.
                            onDismiss()
                        }
                    }
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
        ) { confirming.value = false }
    }
}
