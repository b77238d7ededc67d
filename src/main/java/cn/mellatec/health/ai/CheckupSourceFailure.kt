/*
 * An exception that carries a code string next to its message.
 */
package cn.mellatec.health.ai

class CheckupSourceFailure(
    override val message: String,
    val code: String
) : Exception(message) {
    /**
     * True only for AUTH_REQUIRED or CHECKUP_VERIFICATION_EXPIRED.
     */
    val needsVerification: Boolean
        get() = code == "AUTH_REQUIRED" || code == "CHECKUP_VERIFICATION_EXPIRED"
}
