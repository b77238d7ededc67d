/*
 * Renders a nullable list of organizations as OrgRow entries. Every shared state holder and the
 * coroutine scope are passed through unchanged, so each row reads and writes the same screen
 * state. The caller must compose it only once the list is non-null. The only per-row values it
 * works out are the organization itself and whether to draw a divider.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport

import kotlinx.coroutines.CoroutineScope

/** Form section body: one row per organization in the given list, divided except after the last. */
internal class OrgListContent(
    private val list: List<CheckupSourceOrganization>?,
    private val busyState: MutableState<Boolean>,
    private val grantState: MutableState<String?>,
    private val trimmedName: String,
    private val progressState: MutableState<String>,
    private val reportsState: MutableState<List<CheckupSourceReport>?>,
    private val organizationState: MutableState<CheckupSourceOrganization?>,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String?>,
    private val otpState: MutableState<CheckupSourceOTP?>,
    private val organizationsState: MutableState<List<CheckupSourceOrganization>?>,
    private val codeState: MutableState<String>,
    private val pendingState: MutableState<CheckupSourceReport?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Throws if list is null, and an empty list draws no rows. With three organizations,
        // indices 0 and 1 get a divider and index 2 does not, so no line trails the last row.
        list!!.forEachIndexed { index, org ->
            OrgRow(
                busyState = busyState,
                grantState = grantState,
                trimmedName = trimmedName,
                progressState = progressState,
                reportsState = reportsState,
                organizationState = organizationState,
                scope = scope,
                messageState = messageState,
                otpState = otpState,
                organizationsState = organizationsState,
                codeState = codeState,
                pendingState = pendingState,
                org = org,
                showDivider = index < list.size - 1
            )
        }
    }
}
