/*
 * Runs the full guidance flow. The test imports a report through GeneSourceService's
 * verification-code flow, launches the app and waits for HealthGuidanceStore to finish streaming.
 * It then checks the stored guidance against GeneHealthArea and the completed-section count, and
 * opens one area tile. After that it drives refresh directly on MainScope twice. First it cancels
 * a run while streaming and expects no error. Then it resets mid-stream and refreshes with two
 * facts, expecting a summary that reflects the newer inputs.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.Stub
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.GeneSourceImporter
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.HealthContextFact
import cn.mellatec.health.ai.HealthGuidanceContext
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import cn.mellatec.health.ui.GeneHealthArea
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthGuidanceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun guidanceStreamsIntoTheStoreAndShowsPerArea() {
        // a report imported earlier (its first examinee has a trait result, so a traits section)
        val phone = "13800001111"
        Stub.point()
        runBlocking {
            // The code is requested for the phone number and verified with Stub.otp's code for
            // that number, giving the access token. The first subject and that subject's first
            // report are imported and saved before launch.
            val otp = GeneSourceService.send(phone)
            val grant = GeneSourceService.verify(phone, otp.challenge_id, Stub.otp(phone)).gene_access_token
            val subject = GeneSourceService.subjects(grant).first()
            val report = GeneSourceService.reports(grant, subject.id).first()
            GeneSourceImporter.save(GeneSourceService.importReport(grant, subject.id, report.id))
        }
        launchApp()
        compose.settle()
        compose.tap("健康档案")
        // Both conditions are awaited, because the status can read complete before generating is
        // cleared.
        compose.waitUntil(20_000) { HealthGuidanceStore.report?.guidance?.status == "complete" && !HealthGuidanceStore.generating }

        val guidance = GeneReportStore.loadStructured()!!.guidance!!
        assertEquals("complete", guidance.status)
        assertTrue(guidance.sections.isNotEmpty() && guidance.sections.all { it.items.isNotEmpty() })
        // Every section key must be the ID of some GeneHealthArea, so each section can be shown
        // under an area tile.
        assertTrue(guidance.sections.all { s -> GeneHealthArea.entries.any { it.id == s.key } })
        // completedSections is expected to count exactly the sections that were stored.
        assertEquals(guidance.sections.size, HealthGuidanceStore.completedSections)
        compose.settle()
        // the area tile opens that area's guidance
        val traits = guidance.sections.first { it.key == GeneHealthArea.traits.id }
        compose.tap(GeneHealthArea.traits.title)
        assertTrue(compose.onScreen(traits.summary))
        traits.items.forEach { assertTrue(compose.onScreen(it.title)) }

        // A run cancelled while it streams is no failure, and the next refresh streams it again.
        fun fact(n: Int) = HealthContextFact("context/$n", "log", "记录", "第 $n 条", "2025-01-0$n")
        val scope = MainScope()
        // Suspends until generating first turns true, that is, until streaming has actually begun.
        suspend fun whileGenerating() = snapshotFlow { HealthGuidanceStore.generating }.first { it }
        val run = scope.launch { HealthGuidanceStore.refresh(HealthGuidanceContext(listOf(fact(1)))) }
        // The cancel is timed to land while the run streams, not before it starts.
        scope.launch { whileGenerating(); run.cancel() }
        // waitForIdle inside the condition lets the main-thread coroutines advance between checks.
        compose.waitUntil(10_000) { compose.waitForIdle(); run.isCompleted && !HealthGuidanceStore.generating }
        // A cancelled run must leave error null.
        assertNull(HealthGuidanceStore.error)
        // A reset while it streams, then a refresh with new inputs: they still get their guidance.
        scope.launch { HealthGuidanceStore.refresh(HealthGuidanceContext(listOf(fact(1)))) }
        // Streaming is under way when reset clears the store. A refresh with two facts is then
        // started, and it must not be swallowed by the first run.
        scope.launch { whileGenerating(); HealthGuidanceStore.reset(); HealthGuidanceStore.refresh(HealthGuidanceContext(listOf(fact(1), fact(2)))) }
        compose.waitUntil(20_000) { compose.waitForIdle(); HealthGuidanceStore.report?.guidance?.status == "complete" && !HealthGuidanceStore.generating }
        // A summary that mentions two records shows that the guidance came from the second,
        // two-fact context.
        assertTrue(HealthGuidanceStore.report!!.guidance!!.summary.contains("2 条健康资料"))
    }
}
