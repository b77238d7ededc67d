/*
 * Gives continuous dictation by chaining single-segment SpeechRecognizer sessions. start creates
 * one recognizer and opens a segment. Each final result is appended to accumulated, and a new
 * segment starts at once. transcript exposes the finished text plus the live partial to Compose.
 * stop sets stopping, so the next result or error tears everything down instead of restarting,
 * with an 800 ms fallback.
 */
package cn.mellatec.health.ai

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.mellatec.health.TGApplication

/**
 * 长语音识别：持续识别直到手动停止。
 * 原理：SpeechRecognizer 每次只听一段，
 * 接到 onResults 后立即起下一段并累积结果，由此达成连续不止的听写。
 */
class SpeechInput {
    /**
     * Finished segments followed by the latest partial of the current segment.
     */
    var transcript by mutableStateOf("")
        private set
    var recording by mutableStateOf(false)
        private set
    var denied by mutableStateOf(false)
    var unavailable by mutableStateOf(false)

    private var recognizer: SpeechRecognizer? = null
    /**
     * Tells the listener callbacks to tear down instead of opening another segment.
     */
    private var stopping = false
    /**
     * Final results of completed segments, concatenated with no separator.
     */
    private var accumulated = ""

    fun start() {
        if (recording) return
        val ctx = TGApplication.instance
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            unavailable = true
            return
        }
        // Cleared on each start, so a new session never appends to the previous one.
        transcript = ""
        accumulated = ""
        stopping = false
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx).also { it.setRecognitionListener(listener) }
        // Set before the first segment, since callbacks only restart while recording is true.
        recording = true
        segment()
    }

    private fun segment() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Requests 4000 ms of silence before a segment is considered complete.
            putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 4000)
        }
        recognizer?.startListening(intent)
    }

    fun stop() {
        if (!recording) return
        stopping = true
        recognizer?.stopListening()
        // 兜底：若之后没有 onError/onResults 收尾则直接清理
        Handler(Looper.getMainLooper()).postDelayed({
            if (stopping) teardown()
        }, 800)
    }

    private fun teardown() {
        stopping = false
        recognizer?.destroy()
        recognizer = null
        recording = false
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(bundle: Bundle?) {
            // Replaces rather than appends: accumulated "ab" with partial "c" shows "abc".
            bestFrom(bundle)?.let { transcript = accumulated + it }
        }

        override fun onResults(bundle: Bundle?) {
            // A missing or empty result adds nothing.
            accumulated += bestFrom(bundle).orEmpty()
            transcript = accumulated
            if (stopping) teardown() else if (recording) segment()   // 自动续听下一段
        }

        override fun onError(error: Int) {
            // Missing permission ends the session for good; denied stays true until reset by the
            // caller.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                denied = true; teardown(); return
            }
            if (stopping) teardown()
            else if (recording) segment()   // 其他错误时立即续听，保持长录音不中断
        }

        // Takes only the first, top-ranked candidate.
        private fun bestFrom(bundle: Bundle?): String? =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    }
}
