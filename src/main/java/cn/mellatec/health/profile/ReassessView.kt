/*
 * Shows a one-shot reassessment screen. On entry it asks PlanRefresh.regenerate for a new plan and
 * draws a spinner row until the call returns. It then shows the returned message, or a fixed
 * apology if the call threw.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.PlanRefresh
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

// 一键重评估 —— 用最新体检、基因信号与问卷重跑评估，并同步今日任务
@Composable
fun ReassessView() {
    // Null means the refresh is still running; any non-null value, including the fallback text,
    // switches the screen to the result.
    var message by remember { mutableStateOf<String?>(null) }
    // Runs once per visit; the summary replaces the progress row when it returns.
    LaunchedEffect(Unit) {
        // An Exception from regenerate becomes the fallback text, so a failed refresh still
        // replaces the spinner.
        message = try {
            PlanRefresh.regenerate().message
        } catch (e: Exception) {
            "健康计划暂时未能更新，请稍后重新评估。"
        }
    }
    Screen("一键重评估", contentPadding = PaddingValues(20.dp)) {
        // Copying message into a local lets the null check smart-cast it to String.
        val text = message
        if (text == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = TG.sage, strokeWidth = 2.dp)
                Text("小真正在重新评估…", style = tgBody(14), color = TG.inkMed)
            }
        } else {
            Text(text, style = tgBody(14).copy(lineHeight = 21.sp), color = TG.ink)
        }
    }
}
