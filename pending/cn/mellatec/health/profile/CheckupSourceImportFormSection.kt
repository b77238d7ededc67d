package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.CheckupSourceImportFormSection(
    trimmedName: String,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    grant: MutableState<String?>,
    progress: MutableState<String>,
    search: MutableState<String>,
    organizations: MutableState<List<CheckupSourceOrganization>>,
    reports: MutableState<List<CheckupSourceReport>>,
    organization: MutableState<CheckupSourceOrganization?>,
    scope: CoroutineScope,
    message: MutableState<String?>,
    otp: MutableState<CheckupSourceOTP?>,
    code: MutableState<String>,
    pending: MutableState<CheckupSourceReport?>,
) {
    // Same 32-character cap as the name field. Editing is disabled while busy, so the name cannot
    // change during a search.
    TextRow(name.value, { name.value = it.take(32) }, "受检人姓名（与体检登记一致）",
        KeyboardType.Text, !busy.value)
    // Needs a non-empty trimmed name. trimmedName comes from the caller and is not recomputed
    // here.
    ActionRow("查找体检机构", !busy.value && trimmedName.length > 0, false) {
        // only searchable once a grant has been obtained
        grant.value?.let {
            // The grant is taken when the button is clicked, so the search uses that value even if
            // the grant state changes later.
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
