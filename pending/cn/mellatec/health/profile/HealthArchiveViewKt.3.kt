package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// One expandable focus row: a level dot, title and tag in the header; when expanded,
// the detail, the reasoning, up to four actions, a note and the evidence.
@Composable
private fun FocusRow(row: FocusItem, expanded: Boolean, onClick: () -> Unit) {
    // Level 2 and 1 get their own colours; every other level, including negatives, falls back to
    // the accent.
    val barColor = when (row.level) {
        2 -> TG.terracotta
        1 -> TG.amber
        else -> ArchivePalette.accent
    }
    val chevronRotation by animateFloatAsState(targetValue = if (expanded) 180f else 0f, finishedListener = null, label = "r")
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().tap(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 6dp top offset keeps the 8dp dot level with the first line of the title.
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(barColor, CircleShape))
            // The weight lets the title column take the leftover width, so the tag and chevron
            // keep their own size.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(row.title, style = tgBody(15, Semibold), color = ArchivePalette.ink)
                // The collapsed header shows the detail cut to one line; expanded rows drop it
                // here because the body shows it in full.
                if (!expanded) {
                    Text(
                        row.detail,
                        style = tgBody(13),
                        color = ArchivePalette.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Text(row.tag, style = tgBody(12), color = ArchivePalette.secondary, modifier = Modifier.padding(top = 2.dp))
            SFIcon("chevron.down", tint = TG.inkSoft, size = 14.dp, modifier = Modifier.padding(top = 3.dp).rotate(chevronRotation))
        }
        AnimatedVisibility(visible = expanded) {
            // The start inset of 34dp lines the body up with the title: 16dp row padding + 8dp dot
            // + 10dp spacing = 34dp.
            Column(Modifier.padding(start = 34.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The detail is repeated here in full only when it is non-empty and differs from
                // the reasoning, so the same text never appears twice in a row.
                if (row.detail.isNotEmpty() && row.detail != row.why) {
                    Text(row.detail, style = tgBody(14, Medium).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
                }
                if (row.why.isNotEmpty()) {
                    Text(row.why, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.secondary)
                }
                // Empty actions are dropped before the emptiness check, so a list of only blank
                // entries shows no action box.
                val acts = row.actions.filter { it.isNotEmpty() }
                if (acts.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().background(ArchivePalette.hero, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text("现在可以做", style = tgBody(12, Semibold), color = TG.sageInk)
                        // The cap of four applies after filtering, so blank entries never take a
                        // slot.
                        acts.take(4).forEach { a ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                SFIcon("checkmark", tint = ArchivePalette.accent, size = 11.dp, modifier = Modifier.padding(top = 4.dp))
                                Text(a, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
                            }
                        }
                    }
                }
                if (row.note.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        SFIcon("info.circle", tint = ArchivePalette.secondary, size = 14.dp, modifier = Modifier.padding(top = 2.dp))
                        Text(row.note, style = tgBody(13).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                    }
                }
                if (row.evidence.isNotEmpty()) {
                    Text("依据：${row.evidence}", style = tgBody(12), color = TG.inkSoft)
                }
            }
        }
    }
}
