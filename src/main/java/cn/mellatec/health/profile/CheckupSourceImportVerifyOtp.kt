/*
 * Checks the typed SMS code against the challenge and stores the returned grant. It then clears
 * the code step and moves straight on to organization discovery with that grant.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport
import cn.mellatec.health.ai.CheckupSourceService

suspend fun verifyCheckupSourceOtp(
    otp: CheckupSourceOTP,
    phone: MutableState<String>,
    code: MutableState<String>,
    grant: MutableState<String?>,
    otpState: MutableState<CheckupSourceOTP?>,
    trimmedName: String,
    progress: MutableState<String>,
    search: MutableState<String>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    organization: MutableState<CheckupSourceOrganization?>,
) {
    // The challenge id comes from the otp argument, so clearing otpState afterwards does not
    // affect this call. If verify throws, none of the states below change and discovery does not
    // start.
    val grantValue = CheckupSourceService.verify(phone.value, otp.challengeId, code.value)
    grant.value = grantValue
    otpState.value = null
    code.value = ""
    // Discovery gets grantValue directly instead of reading grant back from state.
    discoverCheckupSourceOrganizations(
        grantValue,
        trimmedName,
        progress,
        search,
        organizations,
        reports,
        organization,
    )
}
