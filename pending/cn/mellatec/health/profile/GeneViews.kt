package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.GlassCircle
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.WhiteCard
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

private val detailLineHeight = 20.sp

/**
 * Shows the stored structured gene report, or an upload prompt when none has been saved yet.
 */
@Composable
fun GeneReportView() {
    // Read from the store once, on first composition; after that it is refreshed only by the
    // import callback below, so changes made elsewhere show up only after a re-entry.
    var structured by remember { mutableStateOf<GeneReportData?>(GeneReportStore.loadStructured()) }
    var showGeneSource by remember { mutableStateOf(false) }
    var mergedMsg by remember { mutableStateOf<String?>(null) }

    Screen(
        title = "基因报告",
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        trailing = {
            GlassCircle(name = "plus", color = TG.sage, onClick = { showGeneSource = true })
        }
    ) {
        // A local copy is needed because a delegated var cannot be smart-cast; it also fixes one
        // value for this branch.
        val data = structured
        if (data != null) {
            GeneOverview(data = data, onShowSource = { showGeneSource = true })
        } else {
            Column(modifier = Modifier.padding(2.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Text("你的明曜基因报告", color = TG.ink, style = tgTitle(30))
                Text(
                    "从明曜获取检测结果，在这里查看重点提示、原始结论与报告来源。",
                    color = TG.inkMed,
                    style = tgBody(15).copy(lineHeight = 22.sp)
                )

                WhiteCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        SFIcon("dna", tint = TG.warmOrange, size = 56.dp)
                        Text("上传明曜报告后查看解读", color = TG.ink, style = tgTitle(24))
                        Text(
                            "导入 PDF 或分享图片后，这里会生成可折叠的基因解读；严重结果会以弹窗提醒。",
                            color = TG.inkMed,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                        SagePrimaryButton(
                            title = "上传明曜基因报告",
                            icon = "plus",
                            modifier = Modifier.fillMaxWidth(),
                            level = 2,
                            onClick = { showGeneSource = true }
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            SFIcon("lock.fill", tint = TG.inkSoft, size = 10.dp)
                            Text(HealthProfileViewModel.Localized.ocrPrivacySubtitle, color = TG.inkSoft, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // The header plus, the overview's source action and the upload button all set this one flag,
    // so there is only one import sheet.
    if (showGeneSource) {
        GeneSourceImportView(
            onDismiss = { showGeneSource = false },
            onImported = { _, m ->
                structured = GeneReportStore.loadStructured()
                mergedMsg = m
                HealthGuidanceStore.reload()
            }
        )
    }

    // The alert stays up while a merge message is held; dismissing it clears the message, so each
    // message is shown once.
    mergedMsg?.let { msg ->
        TGAlert(
            title = "报告已合并",
            message = msg,
            buttons = listOf(DialogButton("好的", role = DialogButton.Role.cancel)),
            onDismiss = { mergedMsg = null }
        )
    }
}
