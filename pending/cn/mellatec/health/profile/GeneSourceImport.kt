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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 先校验账号，再选受检人和报告，最后确认写入当前用户档案。

@Composable
fun GeneSourceImportView(
    onDismiss: () -> Unit,
    onImported: (Int, String) -> Unit
) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var needsVerification by remember { mutableStateOf(false) }
    var otp by remember { mutableStateOf<GeneSourceOTP?>(null) }
    // Set only after requestOTP returns. A failed request leaves the countdown unchanged, and the
    // button comes back once busy is cleared.
    var otpSentAtMs by remember { mutableLongStateOf(0L) }
    var otpExpiresAtMs by remember { mutableLongStateOf(0L) }
    var grant by remember { mutableStateOf<String?>(null) }
    var subjects by remember { mutableStateOf<List<GeneSourceSubject>>(emptyList()) }
    var selected by remember { mutableStateOf<GeneSourceSubject?>(null) }
    var reports by remember { mutableStateOf<List<GeneSourceReport>>(emptyList()) }
    var pending by remember { mutableStateOf<GeneSourceReport?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var verified by remember { mutableStateOf(false) }
    var actionSheetVisible by remember { mutableStateOf(false) }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // 每秒刷新一次当前时间
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowMs = System.currentTimeMillis()
        }
    }

    val scope = rememberCoroutineScope()
    // Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more digits.
    // Input is already reduced to at most 11 digits, so only the prefix rule can reject a
    // full-length number.
    val phoneValid = phone.matches(Regex("^1[3-9][0-9]{9}$"))
    // Exactly six digits. The field trims to six, so a shorter entry keeps the verify button
    // disabled.
    val codeValid = code.matches(Regex("^[0-9]{6}$"))

    // Clears login and selection state so the view drops back to the login screen. The phone
    // number stays, and so does otpExpiresAtMs, so the resend button stays disabled until the
    // earlier code's five minutes run out.
    fun reset() {
        otp = null
        grant = null
        verified = false
        subjects = emptyList()
        selected = null
        reports = emptyList()
        code = ""
        pending = null
    }

    // Only a GeneSourceFailure with needsVerification set forces a new login. Any other error
    // keeps the current step and only shows its text. An exception with a null message leaves
    // message null, so no error line is drawn.
    fun failed(e: Exception) {
        val failure = e as? GeneSourceFailure
        if (failure?.needsVerification == true) reset()
        message = e.message
    }

    // busy is set before the coroutine starts, so every button gated on !busy is disabled on the
    // next frame. This stops a second tap from starting a parallel request. The finally block
    // clears busy after both success and failure.
    fun run(status: String, block: suspend () -> Unit) {
        busy = true
        progress = status
        message = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                failed(e)
            } finally {
                busy = false
            }
        }
    }

    // Both dismiss paths check busy, so the sheet cannot close while a request is running.
    TGSheet(
        onDismiss = { if (!busy) onDismiss() },
        background = if (verified) FormBackground else TG.cream,
        dragDismiss = !busy
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // ── 顶部操作栏 ────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = { if (!busy) onDismiss() }) {
                        Text("取消", color = TG.inkMed)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // Before a subject is chosen, the name part is empty and the count reads 0.
                    if (verified) {
                        Text(
                            text = "${selected?.name ?: ""} · ${reports.size} 份",
                            fontSize = 13.sp,
                            color = TG.inkMed,
                            maxLines = 1
                        )
                    }
                }

                if (!verified) {
                    // ── 手机号与验证码登录 ─────────────────────
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("导入示例平台报告", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "报告内容由示例平台提供，本 App 不解读基因结果。导入后可用于健康管理和后续随访。",
                            fontSize = 13.sp,
                            color = TG.inkMed
                        )

                        OutlinedTextField(
                            value = phone,
                            onValueChange = {
                                phone = it.filter { ch -> ch.isDigit() }.take(11)
                                needsVerification = false
                                otp = null
                            },
                            label = { Text("手机号") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth()
                        )

                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                code = it.filter { ch -> ch.isDigit() }.take(6)
                            },
                            label = { Text("验证码") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth(),
                            trailingIcon = {
                                val remaining = ((otpExpiresAtMs - System.currentTimeMillis() + 999) / 1000).toInt()
                                TextButton(
                                    enabled = phoneValid && !busy && otp == null && remaining <= 0,
                                    onClick = {
                                        run("正在请求验证码…") {
                                            val service = GeneSourceService()
                                            // otp is assigned before the timestamps. If requestOTP
                                            // throws, neither is touched.
                                            otp = service.requestOTP(phone)
                                            otpSentAtMs = System.currentTimeMillis()
                                            // A code stays valid for 5 * 60 * 1000 = 300,000 ms,
                                            // which is five minutes.
                                            otpExpiresAtMs = otpSentAtMs + 5 * 60 * 1000
                                            needsVerification = true
                                        }
                                    }
                                ) {
                                    val remaining = ((otpExpiresAtMs - System.currentTimeMillis() + 999) / 1000).toInt()
                                    if (remaining > 0) Text("重发 ${remaining}s") else Text("获取验证码")
                                }
                            }
                        )

                        if (otp != null) {
                            Card(
                                shape = RoundedCornerShape(22.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = TG.brandPaleTint
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    // The card shows mockCode only when the service returns one.
                                    // The hint below it is shown for every outstanding code.
                                    if (otp?.mockCode != null) {
                                        Text(
                                            "本机联调验证码：${otp?.mockCode}",
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                    Text("完成验证后保持当前窗口打开，登录只用于读取报告，不进入公共登录态。", fontSize = 12.sp)
                                }
                            }
                        }

                        Button(
                            enabled = phoneValid && codeValid && otp != null && !busy,
                            shape = RoundedCornerShape(22.dp),
                            onClick = {
                                val requestOTP = otp ?: return@Button
                                run("正在校验并读取受检人信息…") {
                                    val service = GeneSourceService()
                                    // verified is set last. If login, reading the grant or
                                    // fetching subjects fails, the view stays on the login screen
                                    // and the entered code is kept.
                                    service.login(phone, code, requestOTP)
                                    grant = service.activeGrant()
                                    subjects = service.fetchSubjects()
                                    verified = true
                                    // The code is cleared only after a successful login. A later
                                    // reset also clears it.
                                    code = ""
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                        ) {
                            Text("验证并继续", fontWeight = FontWeight.SemiBold)
                        }

                        if (message != null) {
                            Text(message ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                        }
                    }
                } else {
                    // A local copy lets the compiler smart-cast selected, which is a delegated
                    // var, to non-null in the branch below.
                    val subjectSelected = selected

                    if (subjectSelected == null) {
                        // ── 选择受检人 ────────────────────────────
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("选择受检人", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Text("只展示真实授权返回的受检人；同一报告重复导入会合并更新。", fontSize = 12.sp, color = TG.inkMed)
                            }

                            if (subjects.isEmpty()) {
                                Card(
                                    shape = RoundedCornerShape(14.dp),
                                    colors = CardDefaults.cardColors(containerColor = TG.cream),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("当前账号暂无可读取的受检人。", fontSize = 13.sp, color = TG.inkMed, modifier = Modifier.padding(16.dp))
                                }
                            } else {
                                subjects.forEach { item ->
                                    Surface(
                                        shape = RoundedCornerShape(16.dp),
                                        color = TG.cream,
                                        shadowElevation = 6.dp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // selected is set before the fetch, so the view
                                                // switches to the report list at once. Until reports
                                                // arrive, or if the fetch fails, the list shows the
                                                // empty card. A failure that needs verification
                                                // resets back to login instead.
                                                selected = item
                                                run("正在读取报告…") {
                                                    // grant is assigned in the same step that sets
                                                    // verified, so it has already been read by the time
                                                    // a subject can be tapped.
                                                    reports = GeneSourceService().fetchReports(item.subjectId, grant ?: "")
                                                }
                                            }
                                    ) {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.fillMaxWidth().padding(16.dp)
                                        ) {
                                            Surface(
                                                shape = RoundedCornerShape(14.dp),
                                                color = TG.brandPaleTint,
                                                modifier = Modifier.size(42.dp)
                                            ) {
                                                Box(
                                                    contentAlignment = Alignment.Center,
                                                    modifier = Modifier.size(42.dp)
                                                ) {
                                                    Icon(Icons.Filled.Science, null, tint = TG.brandIndigo, modifier = Modifier.size(24.dp))
                                                }
                                            }
                                            Spacer(modifier = Modifier.width(14.dp))
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(item.name, fontWeight = FontWeight.SemiBold)
                                                Text("${item.subjectNo} · ${item.relationLabel}", fontSize = 12.sp, color = TG.inkMed)
                                            }
                                            Icon(Icons.Filled.ChevronRight, null, tint = TG.inkMed)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // ── 选择报告 ──────────────────────────────
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            item {
                                Column {
                                    Text(subjectSelected.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                    Text("选择报告后先由你确认受检人和报告，再下载导入。", fontSize = 12.sp, color = TG.inkMed)
                                }
                            }
                            if (reports.isEmpty()) {
                                item {
                                    Card(
                                        shape = RoundedCornerShape(14.dp),
                                        colors = CardDefaults.cardColors(containerColor = TG.cream),
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text("当前受检人暂无可导入报告。", fontSize = 13.sp, color = TG.inkMed, modifier = Modifier.padding(16.dp))
                                    }
                                }
                            } else {
                                // reportId is used as the item key. Compose's lazy list rejects
                                // duplicate keys, so each report in the list needs a distinct id.
                                items(reports, key = { it.reportId }) { item ->
                                    Card(
                                        shape = RoundedCornerShape(16.dp),
                                        colors = CardDefaults.cardColors(containerColor = TG.cream),
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Column(modifier = Modifier.padding(14.dp)) {
                                            Text(item.title, fontWeight = FontWeight.SemiBold)
                                            Text("${item.reportNo} · ${item.statusLabel}", fontSize = 12.sp, color = TG.inkMed)
                                            // Opening the sheet only records the report. The
                                            // download does not start until the import is
                                            // confirmed.
                                            TextButton(
                                                enabled = item.canImport && !busy,
                                                onClick = {
                                                    pending = item
                                                    actionSheetVisible = true
                                                }
                                            ) { Text("导入") }
                                        }
                                    }
                                }
                            }
                            if (message != null) {
                                item {
                                    Text(message ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }

            // ── 处理进度遮罩 ────────────────────────────────
            if (busy) {
                // Drawn after the column inside the same Box, so the dimmed layer and the progress
                // card sit on top of the content.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = TG.cream),
                        modifier = Modifier.padding(horizontal = 40.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(16.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = TG.brandIndigo
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(progress, fontSize = 13.sp, color = TG.inkMed)
                        }
                    }
                }
            }
        }
    }

    // ── 导入确认对话框 ──────────────────────────────────────
    if (actionSheetVisible) {
        // Empty fallbacks keep the text building when pending or selected is null. The confirm
        // button checks both again before doing anything.
        val name = selected?.name ?: ""
        val title = pending?.title ?: ""
        ActionSheet(
            "确认将这份报告用于当前用户的健康管理？",
            "受检人：$name\n报告：$title\n请确认报告属于当前健康档案的用户。不同报告会合并，同一份报告再次导入会更新，随后重新评估健康计划。",
            listOf(
                DialogButton("确认导入并合并") {
                    // Values are read again when the button is tapped. If any of them is null, no
                    // import is started.
                    val report = pending
                    val subject = selected
                    val usableGrant = grant
                    if (report != null && subject != null && usableGrant != null) {
                        run("正在获取并保存报告…") {
                            val service = GeneSourceService()
                            val result = service.downloadAndImport(report, subject, usableGrant)
                            // onImported runs only after downloadAndImport returns. If the
                            // download or save throws, neither callback runs and the error is
                            // shown in the list.
                            onImported(result.geneId, report.title)
                            onDismiss()
                        }
                    }
                },
                DialogButton("取消", DialogButton.Role.cancel)
            )
        ) { actionSheetVisible = false }
    }
}
