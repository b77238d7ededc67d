/*
 * Requests an SMS code for the entered phone, then resets the code entry and both timers from the
 * reply.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.CheckupSourceOTP
import cn.mellatec.health.ai.CheckupSourceService

suspend fun sendCheckupSourceOtp(
    phone: MutableState<String>,
    otp: MutableState<CheckupSourceOTP?>,
    code: MutableState<String>,
    retryAt: MutableLongState,
    expiresAt: MutableLongState,
) {
    val result = CheckupSourceService.send(phone.value)
    // Storing the new challenge and clearing code discards any digits typed for an earlier
    // challenge.
    otp.value = result
    code.value = ""
    // retryAfter and expiresIn are seconds; the states hold epoch milliseconds
    retryAt.longValue = System.currentTimeMillis() + result.retryAfter * 1000L
    // For example, an expiresIn of 300 puts expiresAt 300000 ms after the clock reading taken
    // here.
    expiresAt.longValue = System.currentTimeMillis() + result.expiresIn * 1000L
}
