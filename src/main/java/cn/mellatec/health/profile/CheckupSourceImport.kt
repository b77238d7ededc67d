/*
 * Drives a sheet that imports a checkup report for the current examinee. The composable keeps each
 * step's state in remembered holders, passes them to a content view and shows a confirmation sheet
 * before the final import. Network work goes through run, which turns those holders into the
 * setters of runImport. runImport marks the sheet busy, shows a progress text and launches the
 * block on the composition's scope. A failure whose needsVerification flag is set clears the OTP,
 * grant, organization and report state, and any error message is shown. discover and loadReports
 * query CheckupSourceService with the grant token.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CheckupSourceImportView(onDismiss: () -> Unit, onImported: (importedCount: Int, summary: String) -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val otp = remember { mutableStateOf<CheckupSourceOTP?>(null) }
    val retryAt = remember { mutableLongStateOf(0L) }
    val expiresAt = remember { mutableLongStateOf(0L) }
    val grant = remember { mutableStateOf<String?>(null) }
    // The examinee defaults to the display name of the first personal profile in Store, or to an
    // empty string when there is none.
    val examinee = remember { mutableStateOf(Store.shared.personals.firstOrNull()?.displayName ?: "") }
    // Stays null until discover stores a lookup result, and goes back to null on a verification
    // failure, so null differs from an empty result.
    val organizations = remember { mutableStateOf<List<CheckupSourceOrganization>?>(null) }
    val query = remember { mutableStateOf("") }
    val organization = remember { mutableStateOf<CheckupSourceOrganization?>(null) }
    // Starts as an empty list, and runImport also resets it to an empty list rather than null.
    val reports = remember { mutableStateOf<List<CheckupSourceReport>?>(emptyList()) }
    val pending = remember { mutableStateOf<CheckupSourceReport?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val confirming = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition, so lookups, the dialog text and the import all use the
    // name without surrounding spaces.
    val trimmed = examinee.value.trim()

    // While busy the sheet ignores dismiss requests and disables drag-to-dismiss, so a running
    // request keeps its holders on screen. The background switches once a grant token exists.
    TGSheet(onDismiss = { if (!busy.value) onDismiss() }, background = if (grant.value == null) TG.cream else FormBackground, dragDismiss = !busy.value) {
        CheckupSourceImportViewContent(trimmed, onDismiss, busy, grant, organizations, organization, message, reports, query,
            phone, otp, code, consent, retryAt, status, expiresAt, scope, pending, examinee, confirming)
    }

    if (confirming.value) {
        val title = pending.value?.title ?: ""
        // Keeps at most the first ten characters of examDate, and shows empty text when no report
        // is pending.
        val date = pending.value?.examDate?.take(10) ?: ""
        ActionSheet(
            "确认将这份报告用于当前用户的健康管理？",
            "受检人：$trimmed\n报告：$title（$date）\n请确认报告属于当前健康档案的用户。同一份报告再次导入会更新，随后按新报告重新生成计划。",
            listOf(
                DialogButton("确认导入") {
                    val report = pending.value
                    val token = grant.value
                    val org = organization.value
                    // All three values must be present. If any is null, no import starts.
                    if (report != null && token != null && org != null) {
                        // The import runs through run, so a verification failure here also resets
                        // the flow and the sheet stays busy until it finishes.
                        run(scope, busy, status, message, otp, grant, organizations, organization, reports, code, pending, "正在获取并保存报告…") {
                            importReportAndFinish(token, trimmed, org, report, onImported, onDismiss)
                        }
                    }
                },
                DialogButton("取消", DialogButton.Role.cancel),
            ),
        ) { confirming.value = false }
    }
}

// The state holders' run: runImport below with a setter for each holder.
internal fun run(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    message: MutableState<String?>,
    otp: MutableState<CheckupSourceOTP?>,
    grant: MutableState<String?>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    organization: MutableState<CheckupSourceOrganization?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    code: MutableState<String>,
    pending: MutableState<CheckupSourceReport?>,
    text: String,
    block: suspend () -> Unit,
) = runImport(scope, { busy.value = it }, { otp.value = it }, { organizations.value = it }, { code.value = it },
    { reports.value = it }, { organization.value = it }, { grant.value = it }, { pending.value = it },
    { status.value = it }, text, { message.value = it }, block)

/**
 * Every exception from block is caught and its message is stored for display, and busy is cleared
 * in finally whether block succeeds or fails. Only a CheckupSourceFailure with needsVerification
 * also wipes the OTP, grant, organizations, selected organization, reports, code and pending
 * report.
 */
internal fun runImport(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setOTP: (CheckupSourceOTP?) -> Unit,
    setOrganizations: (List<CheckupSourceOrganization>?) -> Unit,
    setCode: (String) -> Unit,
    setReports: (List<CheckupSourceReport>) -> Unit,
    setOrganization: (CheckupSourceOrganization?) -> Unit,
    setGrant: (String?) -> Unit,
    setPending: (CheckupSourceReport?) -> Unit,
    setProgress: (String) -> Unit,
    message: String,
    setMessageError: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    // These run synchronously before launch, so the busy flag and the progress text are set before
    // the coroutine starts.
    setBusy(true); setProgress(message); setMessageError(null)
    scope.launch {
        try { block() } catch (e: Exception) {
            if (e is CheckupSourceFailure && e.needsVerification) {
                setOTP(null); setGrant(null); setOrganizations(null)
                setOrganization(null); setReports(emptyList()); setCode(""); setPending(null)
            }
            setMessageError(e.message)
        } finally { setBusy(false) }
    }
}

suspend fun loadReports(
    grant: String,
    organization: CheckupSourceOrganization,
    name: String,
    setProgress: (String) -> Unit,
    setReports: (List<CheckupSourceReport>) -> Unit,
    setOrganization: (CheckupSourceOrganization?) -> Unit,
) {
    setProgress("正在查询报告…")
    // The organization is stored only after the reports call returns. If the call throws, the
    // earlier selection is left unchanged.
    setReports(CheckupSourceService.reports(grant, name, organization.code))
    setOrganization(organization)
}

// Looks up the organizations for the examinee and opens the only one that has reports.
suspend fun discover(
    trimmed: String,
    status: MutableState<String>,
    query: MutableState<String>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    organization: MutableState<CheckupSourceOrganization?>,
    token: String,
) {
    status.value = "正在查找体检机构（约 10 秒）…"
    val list = CheckupSourceService.organizations(token, trimmed)
    query.value = ""
    organizations.value = list
    // singleOrNull gives null for zero or several matches. Counts of 0 and 3 open the second
    // organization, while counts of 2 and 3 open none and leave the choice to the list.
    val single = list.filter { it.reportCount > 0 }.singleOrNull()
    if (single != null) loadOrgReports(token, single, trimmed, { status.value = it }, { reports.value = it }, { organization.value = it })
}

@Composable
fun TextRow(value: String, onChange: (String) -> Unit, placeholder: String, type: KeyboardType, enabled: Boolean, showDivider: Boolean = true) {
    val focus = remember { FocusRequester() }
    // Tapping anywhere on the row focuses the field. runCatching keeps a tap from crashing if
    // requestFocus throws, as it can before the requester is attached.
    FormRow(showDivider, { runCatching { focus.requestFocus() } }) {
        BasicTextField(value = value, onValueChange = onChange, enabled = enabled, singleLine = true,
            textStyle = tgBody(17).copy(color = TG.ink),
            cursorBrush = SolidColor(TG.sage),
            keyboardOptions = KeyboardOptions(keyboardType = type),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            decorationBox = { inner ->
                Box {
                    // The decoration hands the inner field, the current value and the placeholder
                    // to TextRowContent for drawing.
                    TextRowContent(value, placeholder).Content(inner)
                }
            })
    }
}

@Composable
fun ActionRow(title: String, enabled: Boolean, showDivider: Boolean = true, onClick: () -> Unit) {
    // When disabled, the row gets no click handler at all and its title is drawn in the faint ink
    // colour.
    FormRow(showDivider, if (enabled) onClick else null) {
        Text(title, style = tgBody(17), color = if (enabled) TG.sage else TG.inkFaint)
    }
}

@Composable
internal fun OrgRow(
    busyState: MutableState<Boolean>,
    grantState: MutableState<String?>,
    trimmedName: String,
    progressState: MutableState<String>,
    reportsState: MutableState<List<CheckupSourceReport>?>,
    organizationState: MutableState<CheckupSourceOrganization?>,
    scope: CoroutineScope,
    messageState: MutableState<String?>,
    otpState: MutableState<CheckupSourceOTP?>,
    organizationsState: MutableState<List<CheckupSourceOrganization>?>,
    codeState: MutableState<String>,
    pendingState: MutableState<CheckupSourceReport?>,
    org: CheckupSourceOrganization,
    showDivider: Boolean,
) {
    // While busy the row has no click handler, so a second request cannot start over a running
    // one. Without a grant token a tap does nothing.
    FormRow(showDivider, if (!busyState.value) {
        {
            val token = grantState.value
            if (token != null) run(scope, busyState, progressState, messageState, otpState, grantState, organizationsState,
                organizationState, reportsState, codeState, pendingState, "正在查询报告…") {
                LoadReportsAction(token, org, trimmedName, progressState, reportsState, organizationState)()
            }
        }
    } else null) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(org.name, style = tgBody(17), color = TG.ink)
            // Empty parts are dropped before joining with " · ". A province with a report count of
            // 3 and no latest date gives "<province> · 3 份报告", and a count of 0 hides the count
            // part.
            val details = listOf(
                org.province,
                if (org.reportCount > 0) "${org.reportCount} 份报告" else "",
                if (org.latestExamDate.isNotEmpty()) "最近 ${org.latestExamDate.take(10)}" else "",
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(details, style = tgBody(13), color = TG.inkMed)
        }
    }
}
