package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneRisk
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

@Composable
fun GeneSectionListView(section: GeneReportData.Section) {
    val nav: Nav = LocalNav.current
    // "全部" means no group filter; any other value is a group name taken from the chips.
    var filter by remember { mutableStateOf("全部") }
    // Holds the names of open groups, "" included; it starts empty so every collapsed group starts
    // closed, and as a state list each change recomposes the view.
    var expanded = remember { mutableStateListOf<String>() }

    val groups = section.items.map { it.group }.filter { it.isNotEmpty() }.distinct()
    // Collapsing needs more than 60 items, "全部" selected and at least two named groups; picking a
    // single chip always shows its rows flat.
    val collapsible = section.items.size > 60 && filter == "全部" && groups.size > 1
    // Named groups keep first-seen order and the empty group goes last, e.g. items grouped A, B
    // plus some ungrouped give ["A", "B", ""]. With no named groups every item falls into the
    // single "" bucket.
    val orderedGroups = if (groups.isNotEmpty()) groups + (if (section.items.any { it.group.isEmpty() }) listOf("") else emptyList()) else listOf("")
    // A picked chip is always a named group, so items with an empty group stay hidden while any
    // chip other than "全部" is selected.
    val visibleGroups = if (filter != "全部") orderedGroups.filter { it == filter } else orderedGroups

    Screen("基因报告", contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp)) {
        Text(section.title, style = tgTitle(28), color = TG.ink)
        Text(
            section.subtitle, style = tgBody(13), color = TG.inkSoft,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
        )

        // chip filter
        if (groups.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The "全部" chip always comes first, then the groups in first-seen order.
                for (tab in listOf("全部") + groups) {
                    val picked = filter == tab
                    Text(
                        tab, style = tgBody(13, if (picked) Medium else FontWeight.Normal),
                        color = if (picked) Color.White else TG.inkMed,
                        modifier = Modifier.background(if (picked) TG.sage else Color.White, CircleShape)
                            .border(1.dp, if (picked) Color.Transparent else TG.border, CircleShape)
                            .tap { filter = tab }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }
        }

        for (g in visibleGroups) {
            val rows = section.items.filter { it.group == g }
            if (collapsible) {
                // 行数多时按类别折叠，点击标题展开/收起
                val abnormal = rows.count { it.level == "high" || it.level == "mid" }
                val isOpen = expanded.contains(g)
                Row(modifier = Modifier.fillMaxWidth()
                    .padding(bottom = if (isOpen) 6.dp else 8.dp)
                    .softShadow(RoundedCornerShape(14.dp), strength = 0.5f)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .tap {
                        if (expanded.contains(g)) expanded.remove(g) else expanded.add(g)
                    }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // When collapsing, the empty group is titled "其他".
                    Text(g.ifEmpty { "其他" }, style = tgBody(14, Semibold), color = TG.ink)
                    Text("${rows.size} 条", style = tgBody(12), color = TG.inkSoft)
                    if (abnormal > 0) {
                        Text("$abnormal 需关注",
                            style = tgBody(11, Semibold),
                            color = GeneRisk.fg("high"),
                            modifier = Modifier.background(GeneRisk.bg("high"), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    SFIcon(if (isOpen) "chevron.down" else "chevron.right", TG.inkFaint, 13.dp)
                }
            } else if (g.isNotEmpty()) {
                // Only named groups get a heading here, so ungrouped rows follow the previous card
                // without one.
                Text(g, style = tgBody(12, Semibold), color = TG.inkMed,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp, top = 4.dp))
            }

            // Without collapsing, every group's card is shown; with it, only groups toggled open.
            if (!collapsible || expanded.contains(g)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)
                        .softShadow(RoundedCornerShape(16.dp), strength = 0.6f)
                        .background(Color.White, RoundedCornerShape(16.dp))
                ) {
                    rows.forEachIndexed { i, item ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .tap {
                                    nav.push { GeneItemDetailView(item, section) }
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(item.name, style = tgBody(15, Semibold), color = TG.ink)
                                if (item.sub.isNotEmpty()) Text(item.sub, style = tgBody(12), color = TG.inkSoft, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            RiskBadge(item)
                            SFIcon("chevron.right", TG.inkFaint, 13.dp)
                        }
                        // Dividers go only between rows, never after the last one.
                        if (i < rows.size - 1) RowDivider(16.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun RiskBadge(item: GeneReportData.Item) {
    // A non-empty badge text overrides the label derived from the level; the colours always follow
    // the level.
    val txt = item.badge.ifEmpty { GeneRisk.label(item.level) }
    Text(
        txt, style = tgBody(11, Semibold),
        color = GeneRisk.fg(item.level),
        maxLines = 1,
        modifier = Modifier
            .background(GeneRisk.bg(item.level), CircleShape)
            .padding(horizontal = 9.dp, vertical = 3.dp)
    )
}
