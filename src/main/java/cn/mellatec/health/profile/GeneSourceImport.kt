/*
 * Drives a sheet that imports a gene test report into the current user's health profile. All flow
 * state lives in remembered MutableState holders created here and passed to
 * GeneSourceImportSheetContent, which renders the steps and changes them. Long operations go
 * through run, which marks busy, shows a status text and launches a suspend block in the view's
 * coroutine scope. While busy is true the sheet ignores dismiss and drag-dismiss. A failure that
 * needs verification calls reset, which drops the flow back to its logged-out state, and any error
 * text goes into message.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneSourceFailure
import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.FormBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 先校验账号，再选受检人和报告，最后确认写入当前用户档案。

@Composable
fun GeneSourceImportView(
    onDismiss: () -> Unit,
    onImported: (Int, String) -> Unit
) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val otp = remember { mutableStateOf<GeneSourceOTP?>(null) }
    // Set only after send returns. A failed request leaves the countdown unchanged, and the
    // button comes back once busy is cleared.
    val retryAt = remember { mutableLongStateOf(0L) }
    val expiresAt = remember { mutableLongStateOf(0L) }
    // Grant string obtained after verification. The confirm action below does nothing while it is
    // null, and reset sets it back to null.
    val grant = remember { mutableStateOf<String?>(null) }
    val subjects = remember { mutableStateOf<List<GeneSourceSubject>>(emptyList()) }
    val selected = remember { mutableStateOf<GeneSourceSubject?>(null) }
    val reports = remember { mutableStateOf<List<GeneSourceReport>>(emptyList()) }
    val pending = remember { mutableStateOf<GeneSourceReport?>(null) }
    // True from the moment run starts until its coroutine ends, whether the block returned or
    // threw. The sheet reads it to block tap and drag dismissal.
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Switches the sheet background between TG.cream before verification and FormBackground after
    // it.
    val verified = remember { mutableStateOf(false) }
    val actionSheetVisible = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // The guard keeps the user from closing the sheet while a step is running, because the running
    // coroutine still writes into this state.
    TGSheet(
        onDismiss = { if (!busy.value) onDismiss() },
        background = if (verified.value) FormBackground else TG.cream,
        dragDismiss = !busy.value
    ) {
        // Content runs with the content object as receiver, so it reads and writes the same
        // holders this function remembers; the arguments are positional, so their order must match
        // that constructor.
        with(GeneSourceImportSheetContent(onDismiss, busy, verified, selected, message, reports, otp, grant, subjects, code, pending, phone, consent, retryAt, progress, expiresAt, scope, actionSheetVisible)) { Content() }
    }

    // ── 导入确认对话框 ──────────────────────────────────────
    if (actionSheetVisible.value) {
        // A null subject or report shows as empty text here, while the confirm action below skips
        // the import in that case.
        val name = selected.value?.name ?: ""
        val title = pending.value?.title ?: ""
        ActionSheet(
            "确认将这份报告用于当前用户的健康管理？",
            "受检人：$name\n报告：$title\n请确认报告属于当前健康档案的用户。不同报告会合并，同一份报告再次导入会更新，随后重新评估健康计划。",
            listOf(
                DialogButton("确认导入并合并") {
                    // The three values are read into locals when the user taps, so the non-null
                    // checks smart-cast and the coroutine works on this snapshot even if state
                    // changes while it runs.
                    val report = pending.value
                    val subject = selected.value
                    val usableGrant = grant.value
                    // If any of the three is missing, the tap does nothing: busy is not set and no
                    // message is shown.
                    if (report != null && subject != null && usableGrant != null) {
                        run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在获取并保存报告…") {
                            // onImported runs only after the report is saved and merged. If the
                            // download or save throws, neither callback runs and the error is
                            // shown in the list.
                            importReportAndRefresh(usableGrant, subject, report, onImported, onDismiss, progress)
                        }
                    }
                },
                DialogButton("取消", DialogButton.Role.cancel)
            )
        ) { actionSheetVisible.value = false }
    }
}

// Clears login and selection state so the view drops back to the login screen. The phone
// number stays, and so do retryAt and expiresAt, so the send button stays disabled until the
// earlier code's retry time runs out.
internal fun reset(
    otp: MutableState<GeneSourceOTP?>,
    grant: MutableState<String?>,
    verified: MutableState<Boolean>,
    subjects: MutableState<List<GeneSourceSubject>>,
    selected: MutableState<GeneSourceSubject?>,
    reports: MutableState<List<GeneSourceReport>>,
    code: MutableState<String>,
    pending: MutableState<GeneSourceReport?>
) {
    otp.value = null
    grant.value = null
    verified.value = false
    subjects.value = emptyList()
    selected.value = null
    reports.value = emptyList()
    code.value = ""
    pending.value = null
}

/**
 * Starts one background step. It sets busy and the status text and clears the old message before
 * the coroutine launches, so the busy state and status text are set before the block runs. Any
 * Exception from block becomes message text. Only a GeneSourceFailure whose needsVerification is
 * true also calls reset. For example, a failure with needsVerification false keeps the selected
 * subject and reports on screen.
 */
internal fun run(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<String>,
    message: MutableState<String?>,
    otp: MutableState<GeneSourceOTP?>,
    grant: MutableState<String?>,
    verified: MutableState<Boolean>,
    subjects: MutableState<List<GeneSourceSubject>>,
    selected: MutableState<GeneSourceSubject?>,
    reports: MutableState<List<GeneSourceReport>>,
    code: MutableState<String>,
    pending: MutableState<GeneSourceReport?>,
    status: String,
    block: suspend () -> Unit
) {
    busy.value = true
    progress.value = status
    message.value = null
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Any other exception type gives null here, so the comparison with true is false and
            // the login and selection state are kept.
            val failure = e as? GeneSourceFailure
            if (failure?.needsVerification == true) reset(otp, grant, verified, subjects, selected, reports, code, pending)
            // An exception without a message sets message to null, the same value it was cleared
            // to at the start.
            message.value = e.message
        } finally {
            // Runs whether the block returns, throws or its coroutine is cancelled, so busy is
            // cleared after every run and dismissal works again.
            busy.value = false
        }
    }
}
