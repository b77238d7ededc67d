/*
 * Writes the latest checkup and gene signals into the shared AssessStore singleton and forces a
 * reload. It then reads back AssessStore's cards, basis and lastLoadSucceeded to decide whether to
 * sync tasks and what Summary to return.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.Store

/**
 * 统一的「重新评估健康计划」入口：取最新体检 → 取默认档案的基因信号
 * → 加载评估 cards → 写入今日任务；UI 层取返回的 Summary.message 展示。
 */
object PlanRefresh {

    /**
     * - [requireServer]=true：评估不回退离线规则；加载失败则返回 warning。
     * - [requireServer]=false：允许回退离线规则。
     */
    suspend fun regenerate(
        db: Store = Store.shared,
        sync: Boolean = true,
        requireServer: Boolean = false,
    ): Summary {
        val rec = CheckupHistory.latest(db.metrics)
        // An empty latest record sets checkup to null rather than building an upload from nothing.
        AssessStore.checkup = rec.takeIf { it.isNotEmpty() }?.let { CheckupUpload.from(it) }
        // Only the first health profile is used; with no profiles, the gene signals become null.
        val profile = db.healthProfiles.firstOrNull()
        AssessStore.geneSignalsRaw = profile?.geneSignalsJSON
        val useOffline = !requireServer
        AssessStore.load(force = true, allowSampleFallback = useOffline)

        // This early return happens before TaskEngine.sync, so in server-only mode a failed load
        // leaves existing tasks untouched.
        if (requireServer && !AssessStore.lastLoadSucceeded) {
            return Summary(
                cards = emptyList(), tasksSynced = -1, basis = "",
                warning = "报告已保存，健康评估暂时未能更新。请稍后到「我的计划」重新评估；原有任务已保留。",
            )
        }

        var synced = -1
        // Without a checkup record, synced stays -1, which message shows as "no checkup uploaded
        // yet".
        if (sync && rec.isNotEmpty()) {
            TaskEngine.sync(AssessStore.cards, db)
            synced = db.tasks.count { it.subtitle != "小真帮你记的" } // 任务数（不含「小真帮你记的」）
        }
        return Summary(AssessStore.cards, synced, AssessStore.basis)
    }

    class Summary(
        val cards: List<AssessCard>,
        val tasksSynced: Int, // -1 表示未同步任务
        val basis: String,
        val warning: String? = null,
    ) {
        val message: String
            get() {
                // A warning replaces the whole message.
                warning?.let { return it }
                val grouped = mutableListOf<String>()
                val name = mapOf(
                    "red" to "🔴 最高优先", "amber" to "🟡 需临床排查",
                    "orange" to "🟠 生活方式可逆", "blue" to "🔵 重点预防", "green" to "🟢 维持",
                )
                // Groups appear in this fixed order and empty groups are skipped. A priority
                // outside this list is never shown. For example, two red cards A and B give "🔴
                // 最高优先：A、B".
                for (p in listOf("red", "amber", "orange", "blue", "green")) {
                    val g = cards.filter { it.priority == p }
                    if (g.isNotEmpty()) grouped.add("${name[p]}：${g.joinToString("、") { it.title }}")
                }
                // After joining with "\n", the leading newline leaves a blank line between the
                // groups and this line.
                grouped.add(
                    if (tasksSynced >= 0) "\n今日任务已同步 $tasksSynced 条，到「健康计划」查看"
                    else "\n（尚未上传体检，今日任务暂不生成）"
                )
                grouped.add("依据：$basis")
                return grouped.joinToString("\n")
            }
    }
}
