/*
 * Holds a serializable pair of model name and prompt version, with one shared default.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

@Serializable
data class HealthGuidanceSettings(var model: String, var prompt_version: String) {
    companion object {
        /**
         * Fields are var, so changing them here changes what every reader of current sees.
         */
        val current = HealthGuidanceSettings(model = "gpt-6-sol", prompt_version = "health-guidance-v2-20261008-r2")
    }
}
