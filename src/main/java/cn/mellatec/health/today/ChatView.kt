/*
 * Shows the daily health Q&A screen: stored chats whose phase is "daily", ordered by order, in a
 * scrolling list above an input bar. A send trims the text and uses the sending flag to refuse
 * overlapping sends. It builds a context document from the whole store and launches
 * ChatService.send with recent chats after the summary cutoff, then ChatService.maybeSummarize on
 * the daily chats read back from the store. A prefill left in AppState is taken once and sent
 * through the same path. The list scrolls to the end when a chat is added or the last one's text
 * grows.
 */
package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cn.mellatec.health.AppState
import cn.mellatec.health.ai.ChatContext
import cn.mellatec.health.ai.ChatService
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.query
import cn.mellatec.health.onboarding.ChatInputBar
import cn.mellatec.health.ui.LocalTabBarInset
import cn.mellatec.health.ui.MessageBubble
import cn.mellatec.health.ui.NavBar
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tap

import kotlinx.coroutines.launch

// ChatView - 健康问答页：日常（daily）对话列表 + 输入栏。
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatView() {
    val store = Store.shared
    // Sorting by order makes the last element the highest-order chat, which both the auto-scroll
    // and the tail selection rely on.
    val list = query { chats.filter { it.phase == "daily" }.sortedBy { it.order } }
    var inputText by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val speech = remember { SpeechInput() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val insetTab = LocalTabBarInset.current

    // 新消息或末条文本变长时滚动到底部：以 list.size + 末条文本长度 作为 key。
    LaunchedEffect(list.size, list.lastOrNull()?.text?.length) {
        if (list.isNotEmpty()) {
            // The large offset aims at the end of the last item rather than its top, so a long
            // reply that grows in place stays in view.
            listState.animateScrollToItem(list.size - 1, scrollOffset = Int.MAX_VALUE / 2)
        }
    }

    fun send() {
        val text = inputText.trim()
        // Blank input and a send already in flight are both ignored; sending stays true until
        // ChatService.send returns in the coroutine.
        if (text.isEmpty() || sending) return
        inputText = ""
        sending = true
        // 基于全量档案构建上下文。
        val fitnessP = store.fitnessPlans.filter { it.active }.maxByOrNull { it.createdAt }
        // All workouts are passed newest first, with no limit on count.
        val recentWorkouts = store.workouts.sortedByDescending { it.start }
        val nutritionP = store.nutritionPlans.filter { it.active }.maxByOrNull { it.createdAt }
        val preventionP = store.preventionPlans.filter { it.active }.maxByOrNull { it.createdAt }
        val md = ChatContext.build(
            ChatContext.Input(
                text,
                store.personals.firstOrNull(),
                store.healthProfiles.firstOrNull(),
                store.profileFields,
                store.metrics.sortedBy { it.order },
                store.genes.sortedBy { it.order },
                store.tasks.sortedBy { it.order },
                store.issues.sortedBy { it.order },
                store.meds.sortedBy { it.order },
                store.healthLogs.sortedBy { it.createdAt },
                fitnessP,
                recentWorkouts,
                nutritionP,
                preventionP
            )
        )
        // With no health profile or no watermark, the cutoff is -1, so every chat with order 0 or
        // above passes the filter below; for example, cutoff 40 with orders 30 to 60 keeps 41 to
        // 60, and takeLast(12) leaves 49 to 60.
        val cutoff = store.healthProfiles.firstOrNull()?.chatSummaryUpToOrder ?: -1
        // 只把摘要水位之后的最近 12 条日常聊天发给模型。
        val tail = list.filter { it.order > cutoff }.takeLast(12)
        // The tail was taken from the composed list before this coroutine starts, so the text
        // being sent travels separately from it.
        scope.launch {
            ChatService.send(text, md, tail)
            sending = false
            // The chats are read again from the store because the list captured at composition
            // does not include what the send just added.
            val refreshed = store.chats.filter { it.phase == "daily" }
            ChatService.maybeSummarize(refreshed)
        }
    }

    // AppState 中的预填内容：填入输入框并自动发送，随后清空。
    val prefillFromToday = AppState.chatPrefill
    // AppState is cleared before calling send so the same prefill is not sent twice; while a send
    // is in flight the prefill is left in place.
    LaunchedEffect(prefillFromToday) {
        val pre = AppState.chatPrefill
        if (!pre.isNullOrEmpty() && !sending) {
            AppState.chatPrefill = null
            inputText = pre
            send()
        }
    }

    // imePadding lifts the whole column, input bar included, above the on-screen keyboard.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(TG.cream)
        .imePadding(),
        verticalArrangement = Arrangement.Top) {
        NavBar(title = "健康问答")
        // Tap-outside-to-dismiss-keyboard：空白处取消焦点收起键盘。
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .tap { focusManager.clearFocus() },
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Keying items by id keeps each bubble's identity stable as new chats are appended.
            items(list, key = { it.id }) { m ->
                MessageBubble(m.role, m.text)
            }
        }
        // Bottom padding: tab bar inset when the keyboard is hidden, zero when it is up
        val barPad = if (WindowInsets.isImeVisible) 0.dp else insetTab
        // The bar's send action is the same send() the prefill uses, so both paths share the blank
        // and in-flight checks.
        ChatInputBar(
            inputText,
            { inputText = it },
            "告诉小真...",
            sending,
            speech,
            ::send,
            barPad
        )
    }
}
