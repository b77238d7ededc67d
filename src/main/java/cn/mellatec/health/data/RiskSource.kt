/*
 * Serializable risk source whose kind defaults to lifestyle, matching sourceLabel's fallback.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
data class RiskSource(var kind: String = "lifestyle", var label: String = "")
