/*
 * Checks the typed code against the challenge, stores the returned token as the grant, resets
 * code-entry state, then loads subjects with that token.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject

internal suspend fun verifyGeneSourceOtp(
    phone: MutableState<String>,
    otp: GeneSourceOTP,
    code: MutableState<String>,
    grant: MutableState<String?>,
    verified: MutableState<Boolean>,
    otpState: MutableState<GeneSourceOTP?>,
    subjects: MutableState<List<GeneSourceSubject>>
) {
    val result = GeneSourceService.verify(phone.value, otp.challenge_id, code.value)
    grant.value = result.gene_access_token
    verified.value = true
    code.value = ""
    otpState.value = null
    // Runs after the state updates, so if this fetch throws, the user stays verified with the
    // grant kept.
    subjects.value = GeneSourceService.subjects(result.gene_access_token)
}
