/*
 * Three effort levels, each with a talk-test hint; of() parses by enum name, defaulting unknown
 * strings to moderate.
 */
package cn.mellatec.health.data

enum class FitIntensity(val label: String, val talkTest: String) {
    easy("轻松", "可以轻松聊天"),
    moderate("适中", "能说话，但唱不了歌"),
    hard("较累", "说几个字就要换气");

    val id: String get() = name

    companion object {
        fun of(raw: String): FitIntensity = entries.firstOrNull { it.name == raw } ?: moderate
    }
}
