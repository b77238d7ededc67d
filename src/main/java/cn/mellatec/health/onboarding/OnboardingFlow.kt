package cn.mellatec.health.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mellatec.health.AppState
import cn.mellatec.health.ai.ChatService
import cn.mellatec.health.ai.PlanRefresh
import cn.mellatec.health.ai.ProfileCompiler
import cn.mellatec.health.ai.ProfileService
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.query
import cn.mellatec.health.debug.DemoSeed
import cn.mellatec.health.profile.CheckupArchiveView
import cn.mellatec.health.profile.GeneSourceImportView
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.NavBar
import cn.mellatec.health.ui.NavHost
import cn.mellatec.health.ui.OutlineButton
import cn.mellatec.health.ui.PrimaryButton
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.ZhenAvatar
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.launch

/** 引导流：按 Step 的顺序走完，最后 AppState.finishOnboarding() 进入主界面。
 *  自带一个导航栈，导入体检等页面可以压栈打开。 */
@Composable
fun OnboardingFlow() {
    var step by remember { mutableStateOf(DemoSeed.startStep ?: Step.welcome) }
    val nav = remember { Nav() }
    // The women's step applies only to a female profile; the others always come in Step's order.
    fun next() {
        val i = step.ordinal + 1
        step = Step.entries[i].let {
            if (it == Step.women && Store.shared.personals.firstOrNull()?.sex != "F") Step.entries[i + 1] else it
        }
    }
    BackHandler(enabled = nav.canPop) { nav.pop() }
    NavHost(nav) {
        when (step) {
            Step.welcome -> Page("你好，我是小真", "先用几分钟了解你的身体和习惯，之后的计划、提醒和问答都会按你的情况来。",
                "开始") { next() }
            Step.questionnaire -> QuestionnaireView({ next() })
            Step.women -> WomenQuestionnaireView(false) { next() }
            Step.interview -> Interview { next() }
            Step.checkup -> Page("导入体检报告", "有体检报告的话，拍照或选文件导入，小真会结合指标给建议。",
                "导入体检报告", skip = { next() }) { nav.push { CheckupArchiveView() } }
            Step.gene -> GeneStep { next() }
            Step.generating -> Generating { next() }
            Step.intro -> Page("准备好了", "「健康计划」看每天要做的事，「健康问答」随时问小真，「健康档案」放着你的报告和方案。",
                "开始使用") { AppState.finishOnboarding() }
        }
    }
}

/** 一页说明 + 主按钮；skip 非空时下方给「跳过/下一步」。 */
@Composable
private fun Page(title: String, text: String, action: String, skip: (() -> Unit)? = null, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(TG.cream).navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ZhenAvatar(64.dp)
        Text(title, style = tgTitle(24), color = TG.ink, modifier = Modifier.padding(top = 20.dp, bottom = 10.dp))
        Text(text, style = tgBody(15), color = TG.inkMed)
        Spacer(Modifier.height(32.dp))
        PrimaryButton(action, onAction)
        if (skip != null) {
            Spacer(Modifier.height(10.dp))
            OutlineButton("跳过 / 下一步", Modifier.fillMaxWidth(), onClick = skip)
        }
    }
}

/** 基因报告：打开手机号验证导入，导入后或跳过都进入下一步。 */
@Composable
private fun GeneStep(onNext: () -> Unit) {
    var importing by remember { mutableStateOf(false) }
    Page("导入基因报告", "做过基因检测的话，用手机号验证后导入，小真会把基因特点放进你的方案。",
        "导入基因报告", skip = onNext) { importing = true }
    if (importing) GeneSourceImportView({ importing = false }) { _, _ -> importing = false; onNext() }
}

/** 访谈：引导阶段（phase = onboarding）的对话，说的话记进档案的 narrative。 */
@Composable
private fun Interview(onNext: () -> Unit) {
    val store = Store.shared
    val list = query { chats.filter { it.phase == "onboarding" }.sortedBy { it.order } }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val speech = remember { SpeechInput() }
    val scope = rememberCoroutineScope()
    fun send() {
        val t = text.trim()
        if (t.isEmpty() || sending) return
        text = ""; sending = true
        val md = ProfileCompiler.compile(store.healthProfiles.firstOrNull(), store.profileFields, store.personals.firstOrNull())
        scope.launch {
            ChatService.send(t, md, list, phase = "onboarding")
            sending = false
        }
    }
    Column(Modifier.fillMaxSize().background(TG.cream).imePadding()) {
        NavBar("聊聊你的情况")
        val bubble = InterviewItemContent(list)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (list.isEmpty()) item {
                Text("想让小真额外知道什么？比如最近哪里不舒服、家里人的病史、想改善的习惯。",
                    style = tgBody(15), color = TG.inkMed)
            }
            items(list.size, InterviewItemsKey({ it.id }, list), InterviewItemsContentType(InterviewItemsNoContentType, list)) { i ->
                bubble.invoke(this, i)
            }
        }
        ChatInputBar(text, { text = it }, "说说最近的身体状况、担心的事", sending, speech, ::send, 0.dp)
        Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
            PrimaryButton(if (list.isEmpty()) "跳过" else "聊好了，下一步", onNext)
        }
    }
}

/** 生成方案：提炼档案，再重新评估、同步任务；完成（或失败留言）后进入下一步。 */
@Composable
private fun Generating(onNext: () -> Unit) {
    var note by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        ProfileService.forceRefine()
        val summary = PlanRefresh.regenerate()
        if (summary.warning == null) onNext() else note = summary.message
    }
    Column(
        Modifier.fillMaxSize().background(TG.cream).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (note == null) {
            CircularProgressIndicator(color = TG.sage)
            Text("正在为你生成健康方案…", style = tgBody(15), color = TG.inkMed, modifier = Modifier.padding(top = 16.dp))
        } else {
            Text(note.orEmpty(), style = tgBody(15), color = TG.inkMed)
            Spacer(Modifier.height(24.dp))
            PrimaryButton("下一步", onNext)
        }
    }
}
