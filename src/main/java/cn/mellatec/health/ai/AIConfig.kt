/*
 * Resolves the server base URL, preferring a non-empty stored override, and builds endpoint URLs
 * from it.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.Prefs

object AIConfig {
    /** 默认服务器地址；Prefs 中 tg.server.url 非空时优先使用后者 */
    val defaultServerBaseURL: String = "https://health-app.example/tg"

    val serverBaseURL: String
        get() = Prefs.string("tg.server.url")?.takeIf { it.isNotEmpty() } ?: defaultServerBaseURL

    /**
     * Trimming both sides leaves exactly one slash at the join, e.g. "a/" and "/b" give "a/b".
     */
    fun url(path: String): String = serverBaseURL.trimEnd('/') + "/" + path.trimStart('/')
}
