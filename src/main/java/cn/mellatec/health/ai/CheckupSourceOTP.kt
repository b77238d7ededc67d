/*
 * Read-only holder for a one-time code challenge with its timing values and phone hint.
 */
package cn.mellatec.health.ai

class CheckupSourceOTP(
    val challengeId: String,
    val expiresIn: Int,
    val retryAfter: Int,
    val phoneHint: String
)
