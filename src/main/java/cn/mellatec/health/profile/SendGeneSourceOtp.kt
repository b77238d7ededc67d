/*
 * Requests a one-time code for the current phone and turns its relative retry and expiry seconds
 * into absolute epoch-millisecond deadlines.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceService

internal suspend fun sendGeneSourceOtp(
    phone: MutableState<String>,
    otp: MutableState<GeneSourceOTP?>,
    retryAt: MutableLongState,
    expiresAt: MutableLongState,
    code: MutableState<String>
) {
    otp.value = GeneSourceService.send(phone.value)
    // For example, a retry_after of 60 gives now plus 60000 ms.
    retryAt.longValue = System.currentTimeMillis() + otp.value!!.retry_after * 1000L
    expiresAt.longValue = System.currentTimeMillis() + otp.value!!.expires_in * 1000L
    // Clears the typed code so entry starts fresh for the new code.
    code.value = ""
}
