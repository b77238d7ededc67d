/*
 * Exception that carries an error code alongside its message.
 */
package cn.mellatec.health.ai

class GeneSourceFailure(override val message: String, val code: String) : Exception(message) {
    /**
     * Compared exactly and case-sensitively against the two listed codes.
     */
    val needsVerification: Boolean
        get() = code in listOf("AUTH_REQUIRED", "GENE_VERIFICATION_EXPIRED")
}
