/*
 * Keeps one app-wide guidance report as Compose state and keeps its generated guidance matched to
 * the current sources, context and settings. refresh stores the context, reloads the saved report,
 * fetches settings and calls generate only for incomplete guidance whose revision was not yet
 * tried. generate streams guidance, saves each non-empty update and publishes progress and errors.
 * reset swaps a random token so running streams drop their updates.
 */
package cn.mellatec.health.ai

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

object HealthGuidanceStore {
    var report by mutableStateOf<GeneReportData?>(null)
        internal set
    var generating by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        internal set
    var completedSections by mutableIntStateOf(0)
        internal set
    /**
     * Each stream callback and generate's finally block compare this token; a new value marks
     * every earlier run as stale.
     */
    private var resetVersion = UUID.randomUUID()
    private var context = HealthGuidanceContext()
    private var settings = HealthGuidanceSettings.current
    /**
     * Stops refresh from retrying the same inputs after a failure; reset and cancellation clear
     * it.
     */
    private var attemptedRevision: String? = null

    fun reload() {
        val loaded = GeneReportStore.loadStructured()
        val revision = context.revision(loaded?.sources.orEmpty(), settings)
        val guidance = loaded?.guidance
        // Saved guidance is kept only when its fingerprint, model and prompt_version all match;
        // otherwise it is set to null, so refresh treats it as incomplete.
        report = if (
            guidance?.fingerprint != revision ||
            guidance?.model != settings.model ||
            guidance?.prompt_version != settings.prompt_version
        ) loaded?.copy(guidance = null) else loaded
    }

    /**
     * generating is left as is, so a running generate keeps its guard until finally, which
     * restarts only if report has sources again by then.
     */
    fun reset() { resetVersion = UUID.randomUUID(); report = null; error = null; context = HealthGuidanceContext(); attemptedRevision = null }

    suspend fun refresh(nextContext: HealthGuidanceContext) {
        context = nextContext
        reload()
        if (report?.sources.orEmpty().isEmpty()) return
        try {
            // Reloads again because the fetched settings change both the revision and whether the
            // saved guidance still matches.
            settings = GeneSourceService.guidanceSettings(); reload()
            val revision = context.revision(report?.sources.orEmpty(), settings)
            if (report?.guidance?.status != "complete" && attemptedRevision != revision) generate()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("HealthGuidance", "读取指导配置失败", e)
            error = "连接健康指导服务失败，报告已保留。请稍后重试。"
        }
    }

    suspend fun generate() {
        val sources = report?.sources ?: return; if (generating || sources.isEmpty()) return
        val currentContext = context; val currentSettings = settings
        // The context and settings are copied so this run's revision and version check stay fixed
        // even if refresh replaces them.
        val revision = currentContext.revision(sources, currentSettings); val currentResetVersion = resetVersion
        attemptedRevision = revision; generating = true; completedSections = 0; error = null
        try {
            GeneSourceService.streamGuidance(sources.map { it.source }, currentContext) { guidance ->
                if (currentResetVersion != resetVersion) return@streamGuidance
                // If the stored sources no longer give this run's revision, the update is dropped
                // and report is reloaded instead.
                val latest = GeneReportStore.loadStructured(); if (latest == null || context.revision(latest.sources.orEmpty(), settings) != revision) { reload(); return@streamGuidance }
                if (guidance.model != currentSettings.model || guidance.prompt_version != currentSettings.prompt_version) throw GeneSourceFailure("指导版本已变化，请重新生成。", "GUIDANCE_VERSION_CHANGED")
                val revised = guidance.copy(fingerprint = revision); completedSections = revised.sections.size
                if (revised.sections.isNotEmpty()) { val next = latest.copy(guidance = revised); GeneReportStore.saveStructured(next); report = next }
                if (revised.status == "partial" && !revised.failed_sections.isNullOrEmpty()) error = "部分指导暂未完成，已完成的结果已保存，可以稍后重试。"
                else if (revised.status == "complete") error = null
            }
        } catch (e: CancellationException) {
            // A cancelled run is no failed one: refresh may start this revision again.
            attemptedRevision = null; throw e
        } catch (e: Exception) {
            Log.w("HealthGuidance", "生成失败", e)
            // The message is set only if no reset came during the run.
            if (currentResetVersion == resetVersion) error = (e as? GeneSourceFailure)?.message ?: "健康指导暂未生成成功，报告与已完成结果已保存。请稍后重试。"
        } finally {
            // Start again, unless cancelled, if the inputs changed or a reset came while this run
            // was streaming (a refresh in the meantime found it still generating).
            generating = false; val latestSources = report?.sources
            if (currentCoroutineContext().isActive && !latestSources.isNullOrEmpty() &&
                (currentResetVersion != resetVersion || context.revision(latestSources, settings) != revision)) generate()
        }
    }
}
