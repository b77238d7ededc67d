/*
 * Wraps one warning message; the companion keeps a shared Chinese-language urgent-care notice.
 */
package cn.mellatec.health.data

data class RedFlag(val message: String) {
    companion object {
        const val emergencyText = "这些情况可能需要尽快就医。症状严重或持续不缓解，请立即拨打 120。"
    }
}
