/*
 * Plain holder of challenge id, timing integers and phone hint.
 */
package cn.mellatec.health.ai

class GeneSourceOTP(
    val challenge_id: String,
    val expires_in: Int,
    val retry_after: Int,
    val phone_hint: String
)
