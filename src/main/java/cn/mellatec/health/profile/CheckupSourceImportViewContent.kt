/*
 * Drives a checkup-report import through three stages, all held in MutableState objects owned by
 * the caller. The first stage is phone and code verification, shown until grant is set. The second
 * is an organization picker, shown once organizations is loaded. The third is the report list of
 * the chosen organization. Which stage renders depends only on which of grant, organizations and
 * organization are null, so writing those holders moves the flow forward or back. Network steps go
 * through run, which also receives busy, progress and message. A busy row and an error line are
 * drawn under whichever later stage is showing.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.SMSVerifyPanel
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.Semibold
import kotlinx.coroutines.CoroutineScope
import java.text.Collator
import java.util.Locale

/**
 * Declared on ColumnScope so the later stage can use weight to take the height left under the 56dp
 * bar. It returns early after the verification panel, so the bar is the only part shared by every
 * stage.
 */
@Composable
internal fun ColumnScope.CheckupSourceImportViewContent(
    trimmedName: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    grant: MutableState<String?>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    organization: MutableState<CheckupSourceOrganization?>,
    message: MutableState<String?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    search: MutableState<String>,
    phone: MutableState<String>,
    otp: MutableState<CheckupSourceOTP?>,
    code: MutableState<String>,
    consent: MutableState<Boolean>,
    retryAt: MutableLongState,
    progress: MutableState<String>,
    expiresAt: MutableLongState,
    scope: CoroutineScope,
    pending: MutableState<CheckupSourceReport?>,
    name: MutableState<String>,
    confirmImport: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
        Box(Modifier.align(Alignment.CenterStart)) {
            BarText("关闭", TG.ink, enabled = !busy.value) { onDismiss() }
        }
        Text("从索真获取体检报告", Modifier.align(Alignment.Center), TG.ink, style = tgBody(17, Semibold))
        // The right-hand action only appears after verification has produced both a grant and an
        // organization list. Its label names the stage it returns to: "选机构" from a report list, or
        // "改姓名" from the picker.
        if (grant.value != null && organizations.value != null) {
            Box(Modifier.align(Alignment.CenterEnd)) {
                BarText(
                    if (organization.value == null) "改姓名" else "选机构",
                    TG.sage,
                    enabled = !busy.value,
                ) {
                    message.value = null
                    // Leaving a report list clears organization and resets reports to empty, which
                    // brings back the picker. Leaving the picker sets organizations to null, which
                    // brings back the name form (the first branch of the column below), and it
                    // clears the search query.
                    if (organization.value != null) {
                        organization.value = null
                        reports.value = emptyList()
                    } else {
                        organizations.value = null
                        search.value = ""
                    }
                }
            }
        }
    }

    if (grant.value == null) {
        SMSVerifyPanel(
            title = "验证手机号",
            subtitle = "输入体检时登记的姓名和手机号，验证后查询你在索真合作机构的体检报告。",
            phone = phone.value,
            onPhoneChange = {
                if (it != phone.value) {
                    // The value is compared first, so an unchanged value does not wipe a typed
                    // code. A real change discards any sent challenge and its code, so a code is
                    // never checked against a different number.
                    phone.value = it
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
            consentText = "我同意本次查询，并将报告用于本机健康管理。报告保存在本机，服务器不留存。",
            otpHint = otp.value?.let { "验证码已发送至 ${it.phoneHint}，5 分钟内有效" },
            retryAt = retryAt.longValue,
            busy = busy.value,
            progress = progress.value,
            message = message.value,
            nameValid = trimmedName.isNotEmpty(),
            nameHint = "请填写受检人姓名",
            primaryText = "验证并查询",
            onSend = {
                run(
                    scope,
                    busy,
                    progress,
                    message,
                    otp,
                    grant,
                    organizations,
                    organization,
                    reports,
                    code,
                    pending,
                    "正在发送验证码…",
                ) {
                    sendCheckupSourceOtp(phone, otp, code, retryAt, expiresAt)
                }
            },
            onVerify = {
                val challenge = otp.value
                if (challenge != null && !busy.value) {
                    // Expiry is checked locally against wall-clock time before any request is
                    // made. For example, if expiresAt is 1000 and the clock reads 1001, only the
                    // message is set and run is not called. A missing challenge or a busy state
                    // makes the tap do nothing.
                    if (expiresAt.longValue < System.currentTimeMillis()) {
                        message.value = "验证码已过期，请重新获取。"
                    } else {
                        run(
                            scope,
                            busy,
                            progress,
                            message,
                            otp,
                            grant,
                            organizations,
                            organization,
                            reports,
                            code,
                            pending,
                            "正在验证并查找体检机构…",
                        ) {
                            // If verification throws, grant stays null and the panel stays up with the
                            // challenge and code still set.
                            search.value = ""
                            // Clearing the chosen organization and its reports before verifying
                            // means a new grant starts at the picker or the name form, never
                            // inside an organization chosen earlier.
                            organization.value = null
                            reports.value = emptyList()
                            verifyCheckupSourceOtp(challenge, phone, code, grant, otp, trimmedName, progress, search, organizations, reports, organization)
                        }
                    }
                }
            },
            nameField = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
        )
        // Nothing below renders while there is no grant.
        return
    }

    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 0.dp, top = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A grant with no organization list shows the name form. This covers both the path back
        // from "改姓名" and a verification that left organizations null.
        if (organizations.value == null) {
            FormSection(
                "受检人",
                "姓名需与体检时登记的一致；报告里的姓名对不上时不会导入。",
            ) {
                CheckupSourceImportFormSection(trimmedName, name, busy, grant, progress, search, organizations, reports, organization, scope, message, otp, code, pending)
            }
        } else if (organization.value == null) {
            val source = organizations.value.orEmpty()
            // For example, organizations with counts A=0, B=3 and C=1 give matched = [B, C],
            // highest count first. B and C also stay in source, so they appear again under their
            // province in the full list below.
            val matched = source.filter { it.reportCount > 0 }.sortedByDescending { it.reportCount }
            // With no organizations at all, a section says none was found and the blocks below
            // render nothing.
            if (source.isEmpty()) FormSection(null, null, noCheckupOrganizationsContent)
            if (matched.isNotEmpty()) {
                FormSection("有 $trimmedName 报告的机构", null) {
                    // Opening an organization loads its reports with the grant.
                    with(OrgRowsContent(matched, busy, grant, trimmedName, progress, reports, organization, scope, message, otp, organizations, code, pending)) { invoke() }
                }
            }
            // The heading is "选择做体检的机构", with a hint, only when no organization has reports.
            // Otherwise it reads "其他机构" under the matched section.
            if (source.isNotEmpty()) {
                FormSection(
                    if (matched.isEmpty()) "选择做体检的机构" else "其他机构",
                    if (matched.isEmpty()) "选择当时做体检的机构，再查询该机构下的报告。" else null,
                ) {
                    with(SearchFieldContent(search)) { invoke() }
                }
                // The query is trimmed, and an empty result keeps every organization. Otherwise an
                // organization is kept when its name or province contains the query as a plain
                // substring. For example, " 北京 " becomes "北京" and keeps any organization whose
                // name or province includes it.
                val filtered = source.filter {
                    search.value.trim().let { query ->
                        query.isEmpty() || it.name.contains(query) || it.province.contains(query)
                    }
                }
                // Each province becomes its own section. Sections are ordered by a sorted map
                // whose comparator is built from a Chinese-locale Collator, and organizations
                // inside a section keep their order from source.
                filtered.groupBy { it.province }.toSortedMap(CheckupSourceImportCompareBy(Collator.getInstance(Locale.CHINA))).forEach { (province, items) ->
                    FormSection(province, null) {
                        with(OrgListContent(items, busy, grant, trimmedName, progress, reports, organization, scope, message, otp, organizations, code, pending)) { invoke() }
                    }
                }
            }
        } else {
            // This stage passes current values plus setter lambdas instead of the state holders.
            // The report section therefore changes state only through these callbacks.
            FormSection(organization.value?.name.orEmpty(), null) {
                // A tapped report is staged in pending and confirmImport asks before importing it.
                CheckupSourceImportFormSection(
                    reports.value.orEmpty(), organization.value, grant.value, trimmedName, busy.value,
                    setReports = { reports.value = it }, setBusy = { busy.value = it }, setPending = { pending.value = it },
                    setConfirmImport = { confirmImport.value = it }, setOrganization = { organization.value = it },
                    setGrant = { grant.value = it }, setProgress = { progress.value = it }, setOTP = { otp.value = it },
                    setOrganizations = { organizations.value = it }, setCode = { code.value = it },
                    setMessage = { message.value = it }, scope = scope,
                )
            }
        }
        // While a request runs, the progress text set by the caller of run is shown with a small
        // spinner under whichever later stage is visible.
        if (busy.value) {
            Row(
                Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), color = TG.inkMed, strokeWidth = 2.dp)
                Text(progress.value, color = TG.ink, style = tgBody(15))
            }
        }
        // Any non-null message is drawn in terracotta beneath the stage. The bar actions and
        // verification clear it before their own steps.
        message.value?.let {
            Text(it, Modifier.padding(horizontal = 32.dp, vertical = 8.dp), TG.terracotta, style = tgBody(15))
        }
    }
}
