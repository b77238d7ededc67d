/*
 * Runs the sheet for adding a medication to the medicine box, in three stages: picking photos,
 * recognizing them, and reviewing a draft. MedicineAddFlow keeps all the state: the stage, the
 * photo list, one mutable Medication draft, the prefilled flag, the error text and the recognition
 * Job. It hands that state to each stage. PhotoStage fills the photo list, and startRecognize
 * turns the photos into draft fields before switching to review. ReviewStage and IdentityCard edit
 * the draft in place and call Store.shared.touch(), and save then appends the draft to
 * Store.shared.meds. The draft's fields are not Compose state, so redraws rely on each composable
 * reading Store.shared.version.
 */
package cn.mellatec.health.medicine

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.MedGeneMatcher
import cn.mellatec.health.ai.Media
import cn.mellatec.health.ai.MedicineService
import cn.mellatec.health.ai.apply
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.isSupplement
import cn.mellatec.health.data.now
import cn.mellatec.health.notify.MedReminder
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException

/** 3 张照片采集、模型读取、规则核对，最终才写入药箱。 */
@Composable
fun MedicineAddFlow(
    initialPhotos: List<ByteArray>,
    initialName: String = "",
    initialCategory: String = "",
    onSaved: (Medication) -> Unit = {},
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // With no photos the sheet opens straight into review as manual entry. With photos it begins
    // at the photo stage, and recognition runs only when the user starts it.
    val stage = remember { mutableStateOf(if (initialPhotos.isEmpty()) AddStage.review else AddStage.photos) }
    // A snapshot list, so adding and removing photos in PhotoStage recomposes the grid. It is
    // remembered without a key, so initialPhotos is copied in only on first composition.
    val photos = remember { mutableStateListOf<ByteArray>().also { it.addAll(initialPhotos) } }
    // The draft is created once and edited in place through every stage. Only manual entry gets a
    // default once-a-day schedule and the given category. When that category is non-empty it also
    // gets a dose unit and meal = "after". The photo path leaves these for startRecognize to fill.
    val draft = remember {
        Medication(name = initialName).also {
            if (initialPhotos.isEmpty()) {
                it.timesRaw = MedSchedule.defaultTimes(1).toMutableList()
                it.category = initialCategory
                if (initialCategory.isNotEmpty()) {
                    it.doseUnit = "粒"
                    it.meal = "after"
                }
            }
        }
    }
    // Set by startRecognize when the parse suggested a schedule. ReviewStage uses it to pick the
    // save button's label.
    val prefilled = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the recognition coroutine so that close() can cancel it. Otherwise a parse that
    // finishes after dismissal would still write to the draft and the stage.
    val job = remember { mutableStateOf<Job?>(null) }
    // The value is discarded and the line exists only for the read. If version is snapshot state,
    // the read ties this composable to touch() calls, so canSave is recomputed after name edits.
    Store.shared.version
    val canSave = draft.name.isNotBlank()
    // The Job is cancelled before onDismiss, so a running parse stops rather than switching a
    // closed sheet to review.
    fun close() { job.value?.cancel(); onDismiss() }

    // Swipe-to-dismiss is allowed only in review and only once a name exists. That keeps the sheet
    // from being swiped away mid-recognition or with an unnamed draft.
    TGSheet(
        ::close,
        ArchivePalette.background,
        dragDismiss = stage.value == AddStage.review && canSave,
    ) {
        // No title during the photo and recognizing stages. Manual entry shows the supplement
        // title when draft.isSupplement is true, and the general manual title otherwise. The photo
        // path shows the review title.
        val title = if (stage.value != AddStage.review) {
            ""
        } else if (initialPhotos.isEmpty()) {
            if (draft.isSupplement) "添加营养补充剂" else "手动添加"
        } else "核对药品信息"
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
        ) {
            Box(Modifier.align(Alignment.CenterStart)) {
                BarText("取消", ArchivePalette.secondary, onClick = ::close)
            }
            Text(
                title,
                Modifier.align(Alignment.Center),
                color = TG.ink,
                style = tgBody(17, Semibold),
            )
        }
        // Crossfades over 300 ms whenever stage changes. !canSave is passed on as the name-missing
        // flag.
        AnimatedContent(
            targetState = stage.value,
            transitionSpec = {
                fadeIn(tween(300)).togetherWith(fadeOut(tween(300)))
            },
            label = "stage",
            modifier = Modifier.weight(1f),
        ) { current ->
            AddStageContent(current, photos, draft, !canSave, scope, stage, prefilled, error, job, onSaved, onDismiss)
        }
    }
}

// Runs recognition on the collected photos, then moves on to review whatever the outcome.
internal fun startRecognize(
    scope: CoroutineScope,
    stage: MutableState<AddStage>,
    photos: List<ByteArray>,
    draft: Medication,
    prefilled: MutableState<Boolean>,
    errorText: MutableState<String?>,
    job: MutableState<Job?>,
) {
    // Switching the stage first lets the recognizing view appear before the network or model call
    // starts.
    stage.value = AddStage.recognizing
    job.value = scope.launch {
        try {
            // toList() copies the photo list, so edits to the state list cannot change what is
            // being parsed.
            val parsed = MedicineService.parse(photos.toList())
            draft.apply(parsed)
            // prefilled is true when the suggestion has a positive timesPerDay or asNeeded ==
            // true. For example, timesPerDay 0 with asNeeded null gives false, and a null
            // suggested gives false.
            prefilled.value = parsed.suggested?.timesPerDay?.let { it > 0 } == true ||
                parsed.suggested?.asNeeded == true
            errorText.value = null
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // A failed parse still moves on to review, with the message shown as a banner. The
            // default text tells the user to fill in the fields by hand.
            errorText.value = e.message ?: "识别失败，可以先手动填写。"
        }
        // Runs after the try, whether or not the parse succeeded. The first photo, passed through
        // Media.downscaledJPEG, becomes the draft's picture; with no photos it is null.
        draft.photo = photos.firstOrNull()?.let { Media.downscaledJPEG(it, 900, 75) }
        // Guarantees a schedule to edit. An empty time list is replaced by the one-per-day default
        // unless the draft is marked as-needed.
        if (draft.timesRaw.isEmpty() && !draft.asNeeded) {
            draft.timesRaw = MedSchedule.defaultTimes(1).toMutableList()
        }
        // Draft fields are plain properties, so this bump is what lets observers redraw. The stage
        // switch comes last, so review first appears with the filled draft.
        Store.shared.touch()
        stage.value = AddStage.review
    }
}

/**
 * Appends the draft itself to the store, not a copy. Later edits to that object therefore change
 * the stored entry.
 */
internal fun save(draft: Medication, onSaved: (Medication) -> Unit, onDismiss: () -> Unit) {
    val store = Store.shared
    draft.name = draft.name.trim()
    // The new entry sorts last: existing orders 1, 4 and 2 give 5, and an empty box gives 1.
    draft.order = (store.meds.maxOfOrNull { it.order } ?: 0) + 1
    draft.createdAt = now()
    store.meds.add(draft)
    // The store is saved before the reminders are refreshed, so the refresh sees the persisted
    // list including the new medication.
    store.save()
    MedReminder.refresh()
    // onSaved runs before onDismiss, so the caller gets the medication while the sheet is still
    // open.
    onSaved(draft)
    onDismiss()
}


/**
 * Shows up to three photo tiles plus an add tile, and calls onStart when the user begins
 * recognition.
 */
@Composable
internal fun PhotoStage(photos: MutableList<ByteArray>, onStart: () -> Unit) {
    // Picker results are capped at three photos in total. With two photos held and three picked,
    // take(1) keeps only the first.
    val pickers = rememberPhotoPickers { picked ->
        photos.addAll(picked.take(3 - photos.size))
    }
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "确认照片",
                    color = ArchivePalette.ink,
                    style = tgTitle(24),
                )
                Text(
                    "药名和规格清楚就够了。再加一张说明书，小真能整理出更完整的用法和注意事项。",
                    color = ArchivePalette.secondary,
                    style = tgBody(14).copy(lineHeight = 20.sp),
                )
            }
            // One add tile is appended while fewer than three photos exist: 0 photos give 1 slot,
            // 2 give 3, and 3 give 3 with no add tile.
            val slots = photos.size + if (photos.size < 3) 1 else 0
            // Slots are laid out two per row. A row holding one tile gets a weighted spacer, so
            // that tile keeps half the width.
            for (rowIndices in (0 until slots).chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (i in rowIndices) {
                        Box(Modifier.weight(1f).height(190.dp)) {
                        if (i < photos.size) {
                            // Decoding is keyed on the byte array, so each image is decoded again
                            // only when the array at that index changes.
                            val bitmap = remember(photos[i]) { decodeImage(photos[i]) }
                            bitmap?.let { image ->
                                Image(
                                    bitmap = image,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // The close badge removes the photo at this index. Later photos shift
                            // down, and the add tile reappears once fewer than three remain.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(8.dp)
                                    .size(26.dp)
                                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                                    .tap { photos.removeAt(i) },
                                contentAlignment = Alignment.Center,
                            ) { SFIcon("xmark", Color.White, 13.dp) }
                        } else {
                            // The add tile has a dashed rounded outline drawn behind it, and
                            // tapping it opens the source menu. The label asks for the box photo
                            // first and the leaflet after that.
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .background(
                                        Color.White.copy(alpha = 0.6f),
                                        RoundedCornerShape(16.dp),
                                    )
                                    .drawBehind {
                                        drawRoundRect(
                                            color = ArchivePalette.accent.copy(alpha = 0.5f),
                                            cornerRadius = CornerRadius(16.dp.toPx()),
                                            style = Stroke(
                                                width = 1.2.dp.toPx(),
                                                pathEffect = PathEffect.dashPathEffect(
                                                    floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                                                ),
                                            ),
                                        )
                                    }
                                    .tap { picking = true },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                SFIcon("plus", ArchivePalette.accent, 24.dp)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    if (photos.isEmpty()) "添加药盒照片" else "加拍说明书",
                                    color = ArchivePalette.accent,
                                    style = tgBody(13, Medium),
                                )
                            }
                            // The camera entry is listed only when pickers reports a camera. The
                            // album request asks for just the remaining number of photos, 3 -
                            // photos.size.
                            val items = buildList<Pair<String, () -> Unit>> {
                                if (pickers.cameraAvailable) {
                                    val openCamera = remember(pickers) { { pickers.camera() } }
                                    add("拍照" to openCamera)
                                }
                                add("从相册选择" to { pickers.album(3 - photos.size) })
                            }
                            // Icons are chosen by comparing the label text, so renaming the camera
                            // label would give it the album icon.
                            TGMenu(
                                expanded = picking,
                                onDismiss = { picking = false },
                                items = items,
                                icons = items.map { if (it.first == "拍照") "camera" else "photo.on.rectangle" },
                            )
                        }
                        }
                    }
                    if (rowIndices.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        // Recognition can start only once at least one photo exists.
        AddBottomBar {
            MedPrimaryButton(
                "开始识别",
                sf = "sparkles",
                enabled = photos.isNotEmpty(),
                onClick = onStart,
            )
        }
    }
}

/**
 * A bottom action area that paints an 8 dp gradient strip just above its own top edge, at a
 * negative offset, as a soft divider over the scrolling content. navigationBarsPadding keeps the
 * buttons above the system navigation bar.
 */
@Composable
private fun AddBottomBar(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ArchivePalette.background)
            .drawBehind {
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.04f)),
                    ),
                    topLeft = Offset(0f, -8.dp.toPx()),
                    size = Size(size.width, 8.dp.toPx()),
                )
            }
            .navigationBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Shows the first photo under a moving scan band, with a checklist that advances on a timer.
 */
@Composable
internal fun RecognizingView(bytes: ByteArray?) {
    val steps = listOf("读取药名与规格", "查找说明书要点", "整理建议用法")
    var step by remember { mutableIntStateOf(0) }
    // The steps advance on a timer and do not track real parse progress. With three steps there
    // are two 2.5 s ticks, after which the last step spins until the stage changes.
    LaunchedEffect(Unit) {
        repeat(steps.size - 1) {
            delay(2500)
            step += 1
        }
    }
    val transition = rememberInfiniteTransition("scan")
    // scan goes from 0 to 1 and back over 1.6 s each way, with easing, for as long as the view is
    // shown.
    val scan by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "s",
    )
    val bitmap = remember(bytes) { decodeImage(bytes) }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(1f))
        val shape = RoundedCornerShape(28.dp)
        Box(
            Modifier
                .size(220.dp)
                .softShadow(shape, 1.6f)
                .clip(shape)
                .background(MedPalette.tint)
                .border(4.dp, Color.White, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            bitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Box(
                Modifier.fillMaxSize().drawBehind {
                    val h = 60.dp.toPx()
                    // The band is 60 dp tall and its top sits half a band above the point scan *
                    // height. In a 220 dp box, y runs from -30 dp at scan 0 to 190 dp at scan 1,
                    // so the band's centre sweeps edge to edge.
                    val y = -h / 2f + scan * size.height
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                ArchivePalette.accent.copy(alpha = 0.55f),
                                Color.Transparent,
                            ),
                            startY = y,
                            endY = y + h,
                        ),
                        topLeft = Offset(0f, y),
                        size = Size(size.width, h),
                    )
                },
            )
            // A second white border drawn as the last child sits above the photo and the scan
            // band, so the frame stays visible over both.
            Box(Modifier.fillMaxSize().border(4.dp, Color.White, shape))
        }
        Spacer(Modifier.height(28.dp))
        Text(
            "小真正在识别…",
            color = ArchivePalette.ink,
            style = tgTitle(20),
        )
        Spacer(Modifier.height(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            steps.forEachIndexed { index, title ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                        // Earlier steps get a check, the current step a spinner, and later ones an
                        // empty circle. Step text is dark for completed and current steps.
                        when {
                            index < step -> SFIcon(
                                "checkmark.circle.fill",
                                ArchivePalette.accent,
                                18.dp,
                            )
                            index == step -> CircularProgressIndicator(
                                Modifier.size(15.dp),
                                color = TG.inkMed,
                                strokeWidth = 2.dp,
                            )
                            else -> SFIcon("circle", TG.inkFaint, 18.dp)
                        }
                    }
                    Text(
                        title,
                        color = if (index <= step) ArchivePalette.ink else TG.inkSoft,
                        style = tgBody(14),
                    )
                }
            }
        }
        Spacer(Modifier.weight(2f))
    }
}

/**
 * Shows the review form, with the recognition error, a gene hint, label info and the schedule
 * editor, above the save button.
 */
@Composable
internal fun ReviewStage(
    medication: Medication,
    error: String?,
    prefilled: Boolean,
    onPrefilledChange: (Boolean) -> Unit,
    nameMissing: Boolean,
    onSave: () -> Unit,
) {
    // Read for the same reason as in MedicineAddFlow: edits made elsewhere that call touch() then
    // recompute the hint and the form.
    Store.shared.version
    // A null hint means no hint card is shown.
    val hint = MedGeneMatcher.hint(
        medication,
        HealthGuidanceStore.report,
    )
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The banner appears only when startRecognize stored an error. Manual entry never sets
            // one.
            error?.let {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(MedPalette.tint, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SFIcon(
                        "exclamationmark.circle",
                        MedPalette.tone,
                        16.dp,
                        Modifier.padding(top = 1.dp),
                    )
                    Text(
                        it,
                        color = MedPalette.tone,
                        style = tgBody(13).copy(lineHeight = 19.sp),
                    )
                }
            }
            IdentityCard(medication, nameMissing)
            hint?.let { MedGeneHintCard(it) }
            // The info preview is skipped when the draft has neither purpose nor cautions.
            if (medication.purpose.isNotEmpty() || medication.cautions.isNotEmpty()) {
                MedInfoPreview(medication)
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "用药规则",
                    color = ArchivePalette.ink,
                    style = tgTitle(20),
                )
                // The label's usage text is shown as reference only. The schedule itself is set in
                // the editor below.
                if (medication.usageOnLabel.isNotEmpty()) {
                    Text(
                        "说明书：" + medication.usageOnLabel,
                        color = ArchivePalette.secondary,
                        style = tgBody(13).copy(lineHeight = 19.sp),
                    )
                }
                Box(
                    Modifier.fillMaxWidth().archiveCard().padding(16.dp),
                ) {
                    MedScheduleEditor(
                        medication,
                        prefilled,
                        onPrefilledChange,
                    )
                }
                Text(
                    "规则按你实际的医嘱或说明书来设置。小真只负责提醒，不会替你调整用药。",
                    color = ArchivePalette.secondary,
                    style = tgBody(12).copy(lineHeight = 18.sp),
                )
            }
        }
        AddBottomBar {
            // The label adds a "check and confirm" wording when recognition prefilled the
            // schedule. The button stays disabled, with a reminder beneath it, while the name is
            // missing.
            MedPrimaryButton(
                if (prefilled) "核对无误，加入药箱" else "加入药箱",
                enabled = !nameMissing,
                onClick = onSave,
            )
            if (nameMissing) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "先填写药品名称",
                    color = ArchivePalette.secondary,
                    style = tgBody(12),
                )
            }
        }
    }
}

/**
 * Edits the name, strength, form and brand directly on the draft. The name field gets an accent
 * border while the name is missing.
 */
@Composable
private fun IdentityCard(
    medication: Medication,
    nameMissing: Boolean,
) {
    // Applies an edit to the draft and notifies observers of the store.
    fun set(change: () -> Unit) {
        change()
        Store.shared.touch()
    }

    // Without this read the text fields would keep showing stale values, because the draft's
    // properties are not observable state themselves.
    Store.shared.version
    Row(
        Modifier.fillMaxWidth().archiveCard().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MedThumb(medication, 72.dp)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MedTextField(
                medication.name,
                {
                    set { medication.name = it }
                },
                placeholder = "药品名称（必填）",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TG.cream, RoundedCornerShape(10.dp))
                    .border(
                        1.2.dp,
                        if (nameMissing) ArchivePalette.accent.copy(alpha = 0.6f) else Color.Transparent,
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                style = tgTitle(18),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MedTextField(
                    medication.strength,
                    {
                        set { medication.strength = it }
                    },
                    placeholder = "规格，如 10mg",
                    modifier = Modifier.weight(1f)
                        .background(TG.cream, RoundedCornerShape(9.dp))
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                )
                MedFormField(
                    medication.form,
                    {
                        set { medication.form = it }
                    },
                    background = TG.cream,
                    modifier = Modifier.weight(1f),
                )
            }
            MedTextField(
                medication.brand,
                {
                    set { medication.brand = it }
                },
                placeholder = "商品名（选填）",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TG.cream, RoundedCornerShape(9.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }
    }
}
