/*
 * Describes one serializable health fact: its kind, source, text, recording time and optional
 * confidence.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

/**
 * Confidence has a default of null, so decoding accepts input that omits it.
 */
@Serializable
data class HealthContextFact(
    var id: String,
    var kind: String,
    var source: String,
    var text: String,
    var recorded_at: String,
    var confidence: Double? = null,
)
