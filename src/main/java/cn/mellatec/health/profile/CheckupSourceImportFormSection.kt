/*
 * Draws the two stages of the checkup import form as column content. The first overload edits the
 * examinee name and starts organization discovery through run once a grant exists, writing into
 * shared MutableState objects. The second takes plain values plus setter callbacks, lists the
 * fetched reports, offers a requery when there are none, and arms an import confirmation when a
 * report is tapped. Both check busy, so no action starts while an earlier job is running.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.CheckupSourceImportFormSection(
    trimmedName: String,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    grant: MutableState<String?>,
    progress: MutableState<String>,
    search: MutableState<String>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    organization: MutableState<CheckupSourceOrganization?>,
    scope: CoroutineScope,
    message: MutableState<String?>,
    otp: MutableState<CheckupSourceOTP?>,
    code: MutableState<String>,
    pending: MutableState<CheckupSourceReport?>,
) {
    TextRow(name.value, { name.value = it.take(32) }, "受检人姓名（与体检登记一致）",
        KeyboardType.Text, !busy.value)
    // A tap while grant is null does nothing and shows no message, because the enabled check looks
    // only at busy and the name.
    ActionRow("查找体检机构", !busy.value && trimmedName.length > 0, false) {
        // only searchable once a grant has been obtained
        grant.value?.let {
            // The non-null grant is captured as it and passed to discovery, which runs inside run
            // with the loading text for this step.
            run(scope, busy, progress, message, otp, grant, organizations,
                organization, reports, code, pending, "正在查找体检机构…") {
                discoverCheckupSourceOrganizations(
                    it,
                    trimmedName,
                    progress,
                    search,
                    organizations,
                    reports,
                    organization,
                )
            }
        }
    }
}

/**
 * Here the caller owns all state and passes it in as values and setters, so the list always
 * reflects the reports the caller currently holds.
 */
@Composable
fun ColumnScope.CheckupSourceImportFormSection(
    reports: List<CheckupSourceReport>,
    selectedOrganization: CheckupSourceOrganization?,
    grant: String?,
    trimmedName: String,
    busy: Boolean,
    setReports: (List<CheckupSourceReport>) -> Unit,
    setBusy: (Boolean) -> Unit,
    setPending: (CheckupSourceReport?) -> Unit,
    setConfirmImport: (Boolean) -> Unit,
    setOrganization: (CheckupSourceOrganization?) -> Unit,
    setGrant: (String?) -> Unit,
    setProgress: (String) -> Unit,
    setOTP: (CheckupSourceOTP?) -> Unit,
    setOrganizations: (List<CheckupSourceOrganization>?) -> Unit,
    setCode: (String) -> Unit,
    setMessage: (String?) -> Unit,
    scope: CoroutineScope,
) {
    // An empty list shows a hint pointing back to the named person's card and a requery row, and
    // the loop below then draws no rows.
    if (reports.isEmpty()) {
        FormRow {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("尚无报告", style = tgBody(17), color = TG.ink)
                Text(
                    "请回到「${trimmedName}」卡片，选择单位并完成验证码验证。",
                    style = tgBody(13),
                    color = TG.inkMed,
                )
            }
        }
        ActionRow(
            title = "重新查询",
            enabled = !busy,
            showDivider = false,
            onClick = {
                val currentGrant = grant
                val organization = selectedOrganization
                // Only query again once a grant and an organization are known
                if (currentGrant != null && organization != null) {
                    // Each setter is wrapped in a lambda and handed to runImport with the querying
                    // text, and the work block is loadReports.
                    runImport(
                        scope = scope,
                        setBusy = { setBusy(it) },
                        setOTP = { setOTP(it) },
                        setOrganizations = { setOrganizations(it) },
                        setCode = { setCode(it) },
                        setReports = { setReports(it) },
                        setOrganization = { setOrganization(it) },
                        setGrant = { setGrant(it) },
                        setPending = { setPending(it) },
                        setProgress = { setProgress(it) },
                        message = "正在查询报告…",
                        setMessageError = { setMessage(it) },
                    ) {
                        // loadReports receives setReports and setOrganization directly, so
                        // whatever it finds is written through the caller's setters.
                        loadReports(
                            grant = currentGrant,
                            organization = organization,
                            name = trimmedName,
                            setProgress = setProgress,
                            setReports = setReports,
                            setOrganization = { setOrganization(it) },
                        )
                    }
                }
            },
        )
    }
    // Every row except the last gets a divider: with three reports, indices 0 and 1 show one.
    reports.forEachIndexed { index, report ->
        FormRow(showDivider = index < reports.size - 1, onClick = if (!busy) {
            // While busy the row has no click handler. Otherwise remember(report) keeps one lambda
            // per report across recompositions, and a tap stores the report as pending before
            // opening the confirmation.
            remember(report) { { setPending(report); setConfirmImport(true) } }
        } else null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(report.title, style = tgBody(17), color = TG.ink)
                // The subtitle joins the first ten characters of examDate and the organization
                // name with " · " and drops empty parts, so a report with no date shows only the
                // organization.
                Text(
                    listOf(report.examDate.take(10), report.organizationName).filter { it.isNotEmpty() }.joinToString(" · "),
                    style = tgBody(13),
                    color = TG.inkMed,
                )
                Text("导入报告", style = tgBody(13), color = TG.sage)
            }
        }
    }
}
