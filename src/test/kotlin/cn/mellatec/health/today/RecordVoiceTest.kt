/*
 * Checks voice recording from the Today bar. The test registers a fake speech-recognition service
 * so that recognition counts as available, then taps the mic to the right of the bar. It feeds a
 * transcript through the shadow recognizer and stops listening with the send button. Last, it
 * checks that one weight log with source "voice" was stored.
 */
package cn.mellatec.health.today

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The Today bar's mic: SpeechInput dictates, and stopping it submits the transcript as a voice record. */
@RunWith(RobolectricTestRunner::class)
class RecordVoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun dictatedTextIsRecordedWhenListeningStops() {
        // A recognition service on the phone, so SpeechRecognizer.isRecognitionAvailable holds.
        val pm = ApplicationProvider.getApplicationContext<Application>().packageManager
        val asr = ComponentName("test.asr", "test.asr.Recognizer")
        // SpeechRecognizer.isRecognitionAvailable looks for a service answering
        // RecognitionService.SERVICE_INTERFACE. Without this service and its intent filter, the
        // mic would not start listening.
        shadowOf(pm).addServiceIfNotPresent(asr)
        shadowOf(pm).addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        launchApp().use {
            compose.settle()
            // The mic has no text of its own, so the tap lands just right of the last node with
            // the bar's hint text.
            compose.tapRightOf(compose.onAllNodesWithText("记一下今天的状态…").onLast().fetchSemanticsNode().boundsInRoot)
            compose.waitText("正在听")
            // The latest recognizer is the one the app created when the mic was tapped.
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // Delivers "体重65公斤" as the recognition result, which then appears as the transcript.
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("体重65公斤"))
            })
            compose.settle()
            assertTrue(compose.shows("体重65公斤"))
            compose.sendSheet()   // the button stops listening while recording
            // A final callback with an empty bundle arrives after the stop. The record must still
            // use the earlier transcript rather than blank it.
            recognizer.triggerOnResults(Bundle())
            compose.waitText("已记下")
            val log = Store.shared.healthLogs.single()
            assertEquals(listOf("weight", "voice"), listOf(log.kind, log.source))
            // A delta of 0.0 requires exactly 65.
            assertEquals(65.0, log.v1, 0.0)
        }
    }
}
