/*
 * Lists the evidence behind one guidance item. It first shows report items, section by section,
 * whose evidence IDs overlap the item's evidence_ids, then each context fact whose id is in that
 * list. Item rows can be tapped to push a detail view through nav, while fact rows cannot. The
 * area colours the item names.
 */
package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

@Composable
fun AnimatedVisibilityScope.GeneGuidanceDetailContent(data: GeneReportData, guidanceItem: GeneGuidance.Item, nav: Nav, area: GeneHealthArea) {
    Column {
        // An item matches when any of its evidence IDs is in the guidance list. Null IDs count as
        // empty, so such items never show. For example, IDs [e1, e3] checked against [e3] match.
        data.sections.forEach { section ->
            val matched = section.items.filter { item -> item.evidenceIDs.orEmpty().any { it in guidanceItem.evidence_ids } }
            // Tapping a row pushes the item's detail view and passes its section's key and title.
            matched.forEach { item ->
                Column(modifier = Modifier.fillMaxWidth().tap { nav.push { GeneItemDetailView(item, section.key, section.title) } }.padding(vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(item.name, style = tgBody(14, Medium), color = area.color)
                    Text(item.sub, style = tgBody(12), color = ArchivePalette.secondary)
                    // Source report titles are joined with the ideographic comma. An item with no
                    // titles gets an empty line.
                    Text(item.sourceReportTitles.orEmpty().joinToString("、"), style = tgBody(11), color = ArchivePalette.secondary)
                }
            }
        }
        (data.guidance?.context_facts ?: emptyList()).filter { it.id in guidanceItem.evidence_ids }.forEach { fact ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Fact rows come after all item rows. A null guidance block yields no facts.
                Text(fact.source, style = tgBody(13, Semibold), color = TG.ink)
                Text(fact.text, style = tgBody(12), color = ArchivePalette.secondary)
                // The date line is left out when recorded_at is empty.
                if (fact.recorded_at.isNotEmpty()) Text(fact.recorded_at, style = tgBody(11), color = ArchivePalette.secondary)
            }
        }
    }
}
