/*
 * Nutrition home screen pieces built with Jetpack Compose, all tinted by the shared `tone` colour.
 * `ScoreCard` turns a plan, the day's diet result and the health and medication logs into a score
 * ring, a seven-day bar chart and food tags. `NutrientSection` lists the plan's nutrients and
 * links each one to a matching supplement in the medication list, or offers a tap-to-add callback.
 * `EmptyState` holds its own input, busy and error state and passes those holders, a speech input
 * and a coroutine scope to `emptyStateGenerate` from two triggers.
 */
package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.DietDay
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.DietTags
import cn.mellatec.health.ui.ScoreRing
import cn.mellatec.health.ui.WeekBars
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import java.time.LocalDate
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.isSupplement
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgTitle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.style.TextAlign
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.medicine.MedTextField
import cn.mellatec.health.ui.MicSendButton

/**
 * A getter, so `GeneHealthArea.nutrition.color` is read again on every access rather than stored
 * once; all three composables use it as their accent.
 */
internal val tone: Color
    get() = GeneHealthArea.nutrition.color

// The score card that summarises the day's diet, with its ring, weekly bars,
// food tags and the scoring note.
@Composable
internal fun ScoreCard(
    plan: NutritionPlan,
    day: DietDay,
    healthLogs: List<HealthLog>,
    medications: List<Medication>,
    medDoseLogs: List<MedDoseLog>,
) {
    // Builds the bars oldest first: `back` runs 6, 5, …, 0, so the first entry is six days before
    // today and the last is today. Each entry asks `DietScore.day` for that date's score using the
    // same plan and logs.
    val weekScores = (6 downTo 0).map { back ->
        DietScore.day(
            plan,
            healthLogs,
            medications,
            medDoseLogs,
            LocalDate.now().minusDays(back.toLong()),
        ).score
    }
    // A card with 18.dp inner padding and 14.dp gaps between the header row, the optional tags,
    // the optional hint and the scoring note.
    Column(
        modifier = Modifier.fillMaxWidth().archiveCard(radius = 22.dp).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The ring shows the `score` of the `day` passed in, while the bars are recomputed
            // from the logs, so the two come from separate calls.
            ScoreRing(day.score, tone, diameter = 72.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("今日饮食", color = ArchivePalette.secondary, style = tgBody(13, Semibold))
                // When nothing has been logged today, a fixed prompt to record meals replaces
                // `day.nextTip`.
                Text(
                    if (day.hasRecords) day.nextTip else "还没记录今天吃了什么",
                    color = ArchivePalette.ink,
                    style = tgBody(14).copy(lineHeight = 20.sp),
                )
            }
            // Fixed at 74.dp so the text column, which has `weight(1f)`, takes the remaining width
            // between the ring and the bars.
            WeekBars(weekScores, tone, Modifier.width(74.dp))
        }
        // Tags appear only when at least one of the two lists is non-empty. Foods come first as
        // emoji plus name, then supplements with a pill prefix. For example, one food and one
        // supplement give two tags.
        if (day.moreEaten.isNotEmpty() || day.supplementsTaken.isNotEmpty()) {
            DietTags(
                day.moreEaten.map { "${it.emoji} ${it.name}" } + day.supplementsTaken.map { "💊 $it" },
                tone,
            )
        }
        // All less-recommended foods eaten today are joined with the Chinese enumeration comma
        // into a single sentence that suggests eating less of them at the next meal.
        if (day.lessEaten.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon("info.circle", ArchivePalette.secondary, 13.dp)
                Text(
                    "今天吃了${day.lessEaten.joinToString("、") { it.name }}，下一顿少一点就好",
                    color = ArchivePalette.secondary,
                    style = tgBody(12),
                )
            }
        }
        // A fixed string stating +15 per recommended food, +10 per covered key nutrient, +10 for
        // supplements taken on time, and a maximum of 100. Nothing here derives it from
        // `DietScore`, so it has to be kept in step by hand.
        Text(
            "怎么计分：吃到「多吃」里的一种 +15，覆盖一种重点营养素 +10，按时吃营养补充剂 +10，满分 100。",
            color = TG.inkSoft,
            style = tgBody(11).copy(lineHeight = 15.sp),
        )
    }
}

// Nutrient section of the nutrition home view: a title row, one card per nutrient with its
// coverage, reason, foods and supplement status, and a footer note.
@Composable
internal fun NutrientSection(
    plan: NutritionPlan,
    day: DietDay,
    medications: List<Medication>,
    onAddSupplements: (NutrientItem) -> Unit
) {
    // A title row, then one card per nutrient, then a footer note, with 10.dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "重点营养素",
                style = tgTitle(18),
                color = ArchivePalette.ink
            )
            Text(
                text = "首选从食物获取",
                style = tgBody(12),
                color = ArchivePalette.secondary,
                modifier = Modifier.padding(bottom = 2.dp)
            )
        }
        // One card per entry in `plan.nutrients`, in plan order. With an empty list, only the
        // title row and the footer are shown.
        for (nutrient in plan.nutrients) {
            // Coverage is an exact name lookup in `day.nutrientsCovered`; no normalizing is
            // applied here, unlike the supplement match below.
            val isCovered = day.nutrientsCovered.contains(nutrient.name)
            // First active supplement whose normalized name contains the nutrient's normalized name
            val match = medications.firstOrNull { supp ->
                supp.isSupplement && !supp.archived && DietScore.normalize(supp.name).contains(DietScore.normalize(nutrient.name))
            }
            Column(
                modifier = Modifier.fillMaxWidth().archiveCard(radius = 18.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = nutrient.name,
                        style = tgBody(16, Bold),
                        color = ArchivePalette.ink
                    )
                    if (isCovered) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            SFIcon(
                                name = "checkmark.circle.fill",
                                tint = tone,
                                size = 12.dp
                            )
                            Text(
                                text = "今天已覆盖",
                                color = tone,
                                style = tgBody(11, Semibold)
                            )
                        }
                    }
                }
                // Reason, foods and supplement note are each optional lines, skipped when their
                // text or list is empty.
                if (nutrient.reason.isNotEmpty()) {
                    Text(
                        text = nutrient.reason,
                        style = tgBody(13).copy(lineHeight = 19.sp),
                        color = ArchivePalette.secondary
                    )
                }
                if (nutrient.foods.isNotEmpty()) {
                    // Foods are joined with the enumeration comma after a fixed "foods:" label.
                    Text(
                        text = "食物：${nutrient.foods.joinToString("、")}",
                        style = tgBody(14),
                        color = ArchivePalette.ink
                    )
                }
                if (nutrient.supplementNote.isNotEmpty()) {
                    Text(
                        text = nutrient.supplementNote,
                        style = tgBody(12),
                        color = ArchivePalette.secondary
                    )
                }
                // Only the first matching medication is named, in list order. Archived entries and
                // entries that are not supplements never match. If normalizing leaves the names
                // unchanged, a supplement named "Vitamin D3" would match the nutrient "Vitamin D".
                if (match != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        SFIcon(
                            name = "cross.case.fill",
                            tint = MedPalette.tone,
                            size = 13.dp
                        )
                        Text(
                            text = "已在个人药箱：${match.name}",
                            color = MedPalette.tone,
                            style = tgBody(12, Medium)
                        )
                    }
                } else {
                    // No matching supplement yet: offer to add one to the personal medicine cabinet
                    Row(
                        modifier = Modifier.tap { onAddSupplements(nutrient) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // The add row hands the whole `NutrientItem` to `onAddSupplements`; what
                        // gets added is up to the caller.
                        SFIcon(
                            name = "plus.circle",
                            tint = ArchivePalette.accent,
                            size = 15.dp
                        )
                        Text(
                            text = "在吃${nutrient.name}补充剂？加入个人药箱",
                            color = ArchivePalette.accent,
                            style = tgBody(13, Semibold)
                        )
                    }
                }
            }
        }
        // A static footer saying that supplements taken on time count toward the diet score.
        Text(
            text = "补充剂放在个人药箱里统一提醒和打卡，也方便检查与药物的相互作用；按时吃会计入饮食评分。",
            style = tgBody(11).copy(lineHeight = 15.sp),
            color = TG.inkSoft
        )
    }
}

// Shown while no diet list exists yet: intro, optional preferences input with voice/send button,
// and the button that starts generating the list.
@Composable
internal fun EmptyState() {
    // Text, busy flag and error flag are remembered holders, not plain values, so they survive
    // recomposition. The holders themselves are passed to `emptyStateGenerate`, which gives it
    // access to read and change them.
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // A single remembered `SpeechInput` is shared by the mic button and both generate calls, so
    // they work with the same instance.
    val input = remember { SpeechInput() }
    // A scope bound to this composable's time in the composition, passed to `emptyStateGenerate`.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A decorative 140.dp circle at 10% tone alpha with a carrot icon in its centre.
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
                // Multi-line field, limited to three lines, for optional food preferences; each
                // edit writes straight into `text`.
                MedTextField(
                    value = text.value,
                    onChange = { text.value = it },
                    placeholder = "比如：不吃鱼、喜欢面食、乳糖不耐",
                    modifier = Modifier.weight(1f).background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp),
                    style = tgBody(15),
                    singleLine = false,
                    maxLines = 3,
                )
                // Reads and writes the same `text` holder as the field, receives `busy`, and its
                // trailing action makes the same `emptyStateGenerate` call as the large button
                // below.
                MicSendButton(
                    input = text.value,
                    onInput = { text.value = it },
                    busy = busy.value,
                    speech = input,
                ) { emptyStateGenerate(input, scope, busy, error, text) }
            }
        }
        // Shown only while `error.value` is true; nothing in this composable sets it, so it
        // depends on `emptyStateGenerate`.
        if (error.value) Text("生成失败了，检查网络后再试一次。", color = MedPalette.tone, style = tgBody(13))
        // While `busy` is true, the button turns grey and its tap is disabled, so a second
        // generate cannot start from this button until `busy` is reset.
        Row(
            Modifier.fillMaxWidth()
                .background(if (!busy.value) ArchivePalette.accent else TG.inkFaint, RoundedCornerShape(16.dp))
                .tap(enabled = !busy.value) { emptyStateGenerate(input, scope, busy, error, text) }
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner and its spacer appear only while busy, and the label switches to a
            // "working on it" message at the same moment.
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
