/*
 * Holds a gene access token together with its expiry value.
 */
package cn.mellatec.health.ai

class GeneSourceGrant(
    val gene_access_token: String,
    val expires_in: Int,
)
