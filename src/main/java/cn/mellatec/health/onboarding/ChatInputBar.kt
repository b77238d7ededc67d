package cn.mellatec.health.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.ui.MicSendButton
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** 对话输入栏：白底输入框（空时显示占位，最多 4 行）+ 麦克风 / 发送键；
 *  录音中显示提示；bottomPadding 为底部让出的高度。 */
@Composable
fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    busy: Boolean,
    speech: SpeechInput,
    onSend: () -> Unit,
    bottomPadding: Dp,
) {
    Row(
        Modifier.fillMaxWidth().background(TG.cream)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp + bottomPadding),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            Modifier.weight(1f).heightIn(min = 44.dp).background(TG.white, RoundedCornerShape(22.dp))
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (text.isEmpty()) {
                Text(if (speech.recording) "正在听…说完再按一下" else placeholder, color = TG.inkFaint, style = tgBody(15))
            }
            BasicTextField(
                text, onTextChange, Modifier.fillMaxWidth(),
                textStyle = tgBody(15).copy(color = TG.ink),
                maxLines = 4,
                cursorBrush = SolidColor(TG.sage),
            )
        }
        MicSendButton(text, onTextChange, busy, speech, onSend)
    }
}
