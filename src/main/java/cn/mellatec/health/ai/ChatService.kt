/*
 * Two suspend operations on a shared Store hold a health chat's state. send records a user turn
 * and an empty assistant turn, posts the profile and history as context, and grows the assistant
 * text from streamed deltas. maybeSummarize sends older, not yet summarized turns with the
 * previous summary and stores the result on the profile. Both create a HealthProfile when the
 * store has none. Message order values link the two: summarization tracks progress by the highest
 * folded order.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.ChatMessage
import cn.mellatec.health.data.HealthProfile
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.now
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ChatService {

    /**
     * Send a chat turn with token streaming. Context (profile, history, intent) is sent to the
     * server; the user message and the growing assistant message are written into [db]
     * progressively so observers of the store update live.
     */
    suspend fun send(
        userText: String,
        profileMd: String,
        history: List<ChatMessage>,
        phase: String = "daily",
        intent: String = "chat",
        db: Store = Store.shared,
    ) {
        // Orders continue after the highest in history, so an empty history gives the user turn 0
        // and the assistant turn 1.
        val nextOrder = (history.maxOfOrNull { it.order } ?: -1) + 1
        val userMsg = ChatMessage("user", userText, phase, now(), nextOrder)
        val assistantMsg = ChatMessage("assistant", "", phase, now(), nextOrder + 1)
        // The assistant placeholder is stored before the request, so observers see it at once and
        // each delta changes this same object.
        db.chats.add(userMsg); db.chats.add(assistantMsg)

        if (phase == "onboarding") {
            val profile = db.healthProfiles.firstOrNull()
                ?: HealthProfile().also { db.healthProfiles.add(it) }
            // Onboarding turns also add the raw user text to the first profile's narrative.
            profile.narrative.add(userText)
        }
        db.save()

        // The sent history is the prior turns plus the new user turn, without the empty assistant
        // placeholder.
        val messagesJson = history.plus(userMsg).map { m ->
            buildJsonObject {
                put("role", m.role); put("content", m.text)
            }
        }

        try {
            // Each delta is appended on the main dispatcher, so the stored message changes only
            // there.
            Http.stream(
                "chat",
                buildJsonObject {
                    putJsonObject("context") {
                        put("profile_md", profileMd)
                        put("history", JsonArray(messagesJson))
                        put("intent", intent)
                    }
                },
            ) { delta -> withContext(Dispatchers.Main) { assistantMsg.text += delta; db.touch() } }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A cancelled reply keeps what arrived, with no network fallback.
            db.save(); throw e
        } catch (e: Exception) {
            // Fallback text replaces only an empty reply; partial streamed text is kept and the
            // error is not rethrown.
            if (assistantMsg.text.isEmpty()) assistantMsg.text = "\u5c0f\u771f\u521a\u521a\u8d70\u795e\u4e86\u2014\u2014\u7f51\u7edc\u6709\u70b9\u95ee\u9898\uff0c\u4f60\u8bf4\u7684\u6211\u90fd\u8bb0\u7740\uff0c\u7a0d\u540e\u518d\u804a\uff1f"
        }
        db.save()
    }

    /** Fold older not-yet-summarized turns into the profile's rolling chat summary. */
    suspend fun maybeSummarize(messages: List<ChatMessage>, db: Store = Store.shared) {
        val profile = db.healthProfiles.firstOrNull()
            ?: HealthProfile().also { db.healthProfiles.add(it) }
        // Only non-empty turns above the watermark count; with a watermark of 10, orders 11 and up
        // qualify.
        val pool = messages.filter { it.order > profile.chatSummaryUpToOrder && it.text.isNotEmpty() }.sortedBy { it.order }
        if (pool.size <= ChatContext.SUMMARIZE_WHEN_OVER) return
        // The newest HISTORY_KEEP turns stay out of the summary, and only earlier ones are folded.
        val toFold = pool.dropLast(ChatContext.HISTORY_KEEP)
        val upTo = toFold.lastOrNull()?.order ?: return
        try {
            val resp = Http.post(
                "chat-summary",
                buildJsonObject {
                    put("previous_summary", profile.chatSummary)
                    put("history", JsonArray(toFold.map { m ->
                        buildJsonObject {
                            put("role", m.role); put("content", m.text)
                        }
                    }))
                },
                60L,
            )
            val s = resp.str("summary")
            if (s.isEmpty()) return
            // The watermark moves only after a non-empty summary, so a failed or empty reply
            // leaves the same turns to fold on the next call.
            profile.chatSummary = s; profile.chatSummaryUpToOrder = upTo; db.save()
        } catch (_: Exception) { /* failures are ignored */ }
    }
}
