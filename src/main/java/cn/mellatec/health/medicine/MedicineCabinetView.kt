/*
 * Lists the personal medicine cabinet as cards in MedicineOrderComparator order, split by the
 * archived flag into taking and stopped groups. A gene card sits on top whenever a guidance report
 * exists. The top-right plus opens a menu whose actions either pick photos or start a manual
 * entry. Both paths set adding, which shows MedicineAddFlow until it is dismissed. Tapping a
 * medicine card or the gene card pushes a detail screen onto LocalNav.
 */
package cn.mellatec.health.medicine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.query
import cn.mellatec.health.data.scheduleSummary
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.GlassCircle
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

/** 个人药箱：正在服用 / 已停用两组药品卡，点卡看详情；右上「+」拍照、从相册选或手动添加。 */
@Composable
fun MedicineCabinetView() {
    val nav = LocalNav.current
    val meds = query { meds.sortedWith(MedicineOrderComparator()) }
    val report = HealthGuidanceStore.report
    // The medication section of the guidance, matched by area id. It can be null even when a
    // report exists, and GeneCard then falls back to its default line.
    val guide = report?.guidance?.sections?.firstOrNull { it.key == GeneHealthArea.medication.id }
    var menu by remember { mutableStateOf(false) }
    // 非空即打开添加流程：带照片从识别开始，空列表为手动添加
    var adding by remember { mutableStateOf<List<ByteArray>?>(null) }
    // Photos from the camera or the album land in adding, which opens the flow starting with
    // recognition.
    val pickers = rememberPhotoPickers { adding = it }

    Screen(GeneHealthArea.medication.title, background = ArchivePalette.background, trailing = {
        Box {
            GlassCircle("plus", { menu = true })
            val items = buildList<Triple<String, String, () -> Unit>> {
                // The camera item appears only where a camera is available, so the menu has two or
                // three items.
                if (pickers.cameraAvailable) add(Triple("拍照", "camera", pickers.camera))
                add(Triple("从相册选择", "photo.on.rectangle", { pickers.album(3) }))
                add(Triple("手动添加", "square.and.pencil", { adding = emptyList() }))
            }
            DropdownMenu(menu, { menu = false }, shape = RoundedCornerShape(14.dp), containerColor = Color.White) {
                // Each item closes the menu before running its action.
                items.forEach { (label, icon, action) ->
                    DropdownMenuItem(
                        text = { TGMenuLabel(label, TG.ink) },
                        onClick = { menu = false; action() },
                        leadingIcon = { TGMenuIcon(icon, ArchivePalette.accent) },
                    )
                }
            }
        }
    }) {
        Column(Modifier.padding(top = 8.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            // 有基因报告时：用药方向的指南，没有则进完整报告
            report?.let { r -> GeneCard(guide) { nav.push { GeneCardDetailContent(guide, r)() } } }
            // The empty hint stands alone, since both MedGroup calls return early on empty lists,
            // their headings included.
            if (meds.isEmpty()) {
                Text("药箱还是空的。点右上角「+」拍下药盒，小真帮你识别药品、按时提醒。",
                    color = ArchivePalette.secondary, style = tgBody(14))
            }
            // Unarchived meds go under 正在服用 and archived ones under 已停用, each keeping the sorted
            // order.
            MedGroup("正在服用", meds.filter { !it.archived })
            MedGroup("已停用", meds.filter { it.archived })
        }
    }

    // Drawn after Screen while adding is non-null. Dismissal sets it back to null.
    adding?.let { MedicineAddFlow(it, onDismiss = { adding = null }) }
}

@Composable
private fun MedGroup(title: String, meds: List<Medication>) {
    if (meds.isEmpty()) return
    val nav = LocalNav.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = ArchivePalette.secondary, style = tgBody(13, Semibold))
        meds.forEach { med ->
            Row(
                Modifier.fillMaxWidth().archiveCard().tap { nav.push { MedListCardDetailContent(med)() } }.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MedThumb(med)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(med.name, color = ArchivePalette.ink, style = tgBody(16, Semibold), maxLines = 1)
                    Text(med.scheduleSummary, color = ArchivePalette.secondary, style = tgBody(12), maxLines = 2)
                }
                SFIcon("chevron.right", TG.inkSoft, 13.dp)
            }
        }
    }
}

@Composable
private fun GeneCard(guide: GeneGuidance.Section?, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MedPalette.tint, RoundedCornerShape(18.dp)).tap { onOpen() }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SFIcon("waveform.path.ecg", MedPalette.tone, 20.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("用药基因", color = MedPalette.tone, style = tgBody(15, Semibold))
            // Without a matching guidance section, a generic line takes the place of the summary.
            Text(guide?.summary ?: "查看基因报告里与用药相关的结果",
                color = ArchivePalette.secondary, style = tgBody(13), maxLines = 2)
        }
        SFIcon("chevron.right", TG.inkSoft, 13.dp)
    }
}
