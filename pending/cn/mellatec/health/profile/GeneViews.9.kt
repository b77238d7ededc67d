package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import kotlinx.coroutines.delay

// Gene search screen: filters the report items by the typed text and lists the matches grouped by section.
@Composable
fun GeneSearchView(data: GeneReportData) {
    val nav = LocalNav.current
    var q by remember { mutableStateOf("") }
    // Each item is paired with its section, so grouping and the detail screen know its source.
    // This is rebuilt on every recomposition.
    val all = data.sections.flatMap { s -> s.items.map { s to it } }
    // A blank query matches nothing. Otherwise the trimmed text is matched case-insensitively
    // against name, sub or group. A query of only spaces still takes the results branch below, so
    // it shows "0" results rather than the hint.
    val hits = if (q.isBlank()) emptyList() else {
        val t = q.trim()
        all.filter { (_, it) ->
            it.name.contains(t, true) || it.sub.contains(t, true) || it.group.contains(t, true)
        }
    }
    val focus = remember { FocusRequester() }
    // Waits before asking for focus. runCatching absorbs the exception requestFocus throws if the
    // requester is not yet attached to the text field.
    LaunchedEffect(Unit) { delay(350); runCatching { focus.requestFocus() } }
    Screen("搜索", contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp)) {
        // SF 风格搜索框（灰底胶囊 + 自绘）
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .tap { runCatching { focus.requestFocus() } }.padding(horizontal = 10.dp, vertical = 9.dp)) {
            SFIcon("magnifyingglass", TG.inkMed, 16.dp)
            Box(Modifier.weight(1f)) {
                // The placeholder shows only while the field is empty. The count is the total
                // number of items across all sections.
                if (q.isEmpty()) Text("搜索 ${all.size}+ 条结论", color = TG.inkSoft, style = tgBody(17))
                BasicTextField(q, { q = it }, Modifier.fillMaxWidth().focusRequester(focus), textStyle = tgBody(17).copy(color = TG.ink), singleLine = true, cursorBrush = SolidColor(TG.sage))
            }
        }
        if (q.isEmpty()) {
            Text("搜索疾病、药物、营养特质…如「他汀」「阿尔茨海默」「咖啡因」", style = tgBody(13), color = TG.inkSoft,
                modifier = Modifier.padding(16.dp))
        } else {
            Text("找到 ${hits.size} 条结果", style = tgBody(12), color = TG.inkSoft,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
            // groupBy keeps first-seen order, so groups follow section order and items keep report
            // order. Each group has at least one pair, so first() cannot fail.
            hits.groupBy { it.first.key }.forEach { (_, list) ->
                val sectionTitle = list.first().first.title
                Text(sectionTitle, style = tgBody(12, Semibold), color = TG.sage,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)
                    .softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp))) { list.forEachIndexed { idx, (s, it) ->
                    Row(Modifier.fillMaxWidth().tap { nav.push { GeneSearchDetail(it, s) } }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(it.name, style = tgBody(15), color = TG.ink)
                            if (it.sub.isNotEmpty()) Text(it.sub, style = tgBody(12), color = TG.inkSoft, maxLines = 1)
                        }
                        RiskBadge(it)
                    }
                    // Dividers go only between rows, never after the last.
                    if (idx < list.size - 1) RowDivider(16.dp)
                } }
            }
        }
    }
}
