package cn.mellatec.health.nutrition

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.medicine.MedTextField
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.MicSendButton
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// Shown while no diet list exists yet: intro, optional preferences input with voice/send button,
// and the button that starts generating the list.
@Composable
private fun EmptyState() {
    // These flags are remembered, so typed text and busy/error survive recomposition but reset
    // when the empty state leaves the composition.
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // One SpeechInput per composition is shared by the mic button and generate.
    val input = remember { SpeechInput() }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Box(
            Modifier.padding(top = 16.dp).size(140.dp).background(tone.copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { SFIcon("carrot.fill", tone, 58.dp) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("你的专属饮食清单", color = ArchivePalette.ink, style = tgTitle(22))
            Text(
                "小真结合你的基因、体检、用药，整理出多吃、少吃和重点营养素。\n吃到推荐的食物，健康计划里的饮食评分会加分。",
                style = tgBody(14).copy(lineHeight = 22.sp),
                color = ArchivePalette.secondary,
                textAlign = TextAlign.Center,
            )
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("有忌口或偏好吗？（选填）", style = tgBody(13, Medium), color = ArchivePalette.secondary)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                MedTextField(
                    value = text.value,
                    onChange = { text.value = it },
                    placeholder = "比如：不吃鱼、喜欢面食、乳糖不耐",
                    modifier = Modifier.weight(1f).background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp),
                    style = tgBody(15),
                    singleLine = false,
                    maxLines = 3,
                )
                MicSendButton(
                    input = text.value,
                    onInput = { text.value = it },
                    enabled = busy.value,
                    speech = input,
                ) { generate(input, scope, busy, error, text) }
            }
        }
        // The failure message shows only while the error flag is set. Nothing in this view clears
        // it.
        if (error.value) Text("生成失败了，检查网络后再试一次。", color = MedPalette.tone, style = tgBody(13))
        Row(
            Modifier.fillMaxWidth()
                .background(if (!busy.value) ArchivePalette.accent else TG.inkFaint, RoundedCornerShape(16.dp))
                .tap(enabled = !busy.value) { generate(input, scope, busy, error, text) }
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner and its 8dp gap appear only while busy, ahead of the busy label.
            if (busy.value) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                if (busy.value) "小真正在整理…" else "生成我的饮食清单",
                color = Color.White, style = tgBody(17, Semibold),
            )
        }
    }
}
