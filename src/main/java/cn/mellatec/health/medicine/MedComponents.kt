/*
 * Compose building blocks for the medication screens: a thumbnail that shows a stored photo or
 * falls back to an icon picked from the dosage-form text, a text field, a dosage-form field with a
 * preset dropdown, a generic menu, and cards for gene hints and medicine info.
 * rememberPhotoPickers connects the camera and gallery pickers to one callback. Every chosen image
 * is read, downscaled and passed on as bytes. The camera path checks or requests permission first,
 * and keeps the capture Uri in remembered state so the result callback can read that file later.
 */
package cn.mellatec.health.medicine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.mellatec.health.ai.MedGeneHint
import cn.mellatec.health.ai.Media
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

/**
 * Preset dosage forms offered by MedFormField's dropdown; choosing one replaces the field text
 * through onChange.
 */
val commonForms = listOf("片", "胶囊", "颗粒", "口服液", "丸", "散剂", "滴眼液", "喷雾剂", "软膏", "贴剂", "注射液")

/**
 * Yields null when bytes is null, when BitmapFactory cannot decode them, or when anything throws,
 * since runCatching folds exceptions into null; callers only need to branch on null.
 */
fun decodeImage(bytes: ByteArray?) = runCatching { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }.getOrNull()

@Composable
fun MedThumb(med: Medication, size: Dp = 56.dp) {
    // Read and discarded; the access itself is the point, so if version is backed by Compose state
    // this thumbnail recomposes when it changes.
    Store.shared.version
    // Keyed on photoB64 while decoding photo, so the bitmap is decoded again only when photoB64
    // changes.
    val bitmap = remember(med.photoB64) { decodeImage(med.photo) }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f))
            .border(0.5.dp, ArchivePalette.border, RoundedCornerShape(size * 0.24f))
            .background(if (bitmap == null) MedPalette.tint else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Icon is 48% of the box, e.g. about 26.9.dp at the default 56.dp.
            SFIcon(medIcon(med.form), MedPalette.tone, size * 0.48f)
        }
    }
}

/**
 * Checks run top to bottom and the first match wins: "滴眼液" contains "液", so it maps to "drop"
 * before the "滴" test, which is reached only for forms with "滴" but no "液". "片", an empty string
 * or any unmatched text falls to "pills".
 */
fun medIcon(form: String) = when {
    form.contains("胶囊") -> "capsule"
    form.contains("液") || form.contains("糖浆") -> "drop"
    form.contains("滴") -> "eyedropper"
    form.contains("喷") -> "humidity"
    form.contains("膏") || form.contains("贴") -> "bandage"
    form.contains("颗粒") || form.contains("散") -> "takeoutbag.and.cup.and.straw"
    else -> "pills"
}

@Composable
fun rememberPhotoPickers(onImages: (List<ByteArray>) -> Unit): PhotoPickers {
    val context = LocalContext.current
    // The launchers below are registered once, so they read onImages through this holder to reach
    // the latest callback rather than the first one.
    val sink = rememberUpdatedState(onImages)
    // TakePicture reports only a Boolean, so the target Uri is kept here between launchCamera and
    // the result.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    fun read(uris: List<Uri>) {
        // Unreadable Uris are dropped, and each image goes through Media.downscaledJPEG with 1600
        // and 85, keeping the original bytes when that returns null; the callback is skipped when
        // nothing is left.
        uris.mapNotNull { Media.readUri(context, it) }.map { Media.downscaledJPEG(it, 1600, 85) ?: it }.takeIf(List<ByteArray>::isNotEmpty)?.let(sink.value)
    }
    // A cancelled or failed capture delivers nothing.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let { read(listOf(it)) }
    }
    // Reached only when permission was missing; a grant goes straight on to the camera, a denial
    // does nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(context, takePicture, cameraUri)
    }
    // PickMultipleVisualMedia fixes its maximum count when constructed, so there is one launcher
    // per allowed limit.
    val one = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let { uri -> read(listOf(uri)) } }
    val two = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(2)) { read(it) }
    val three = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { read(it) }
    // Checked once per composition lifetime; callers can hide the camera option when it is false.
    val camera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Arguments in order: camera availability, the take-photo action and the pick action taking a
    // limit.
    return PhotoPickers(camera, {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera(context, takePicture, cameraUri)
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }, { limit ->
        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        when {
            // A limit of 0 or less behaves like 1, and anything above 2 uses the three-image
            // picker, so 5 still caps the selection at 3.
            limit <= 1 -> one.launch(request)
            limit == 2 -> two.launch(request)
            else -> three.launch(request)
        }
    })
}

private fun launchCamera(context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, out: MutableState<Uri?>) {
    // mkdirs also succeeds harmlessly when the directory already exists, and its result is not
    // checked.
    val directory = java.io.File(context.cacheDir, "camera").apply(java.io.File::mkdirs)
    // The authority must match a FileProvider declared with package name plus ".files" that
    // exposes the cache "camera" folder, or getUriForFile throws; the millisecond timestamp keeps
    // each capture file separate.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", java.io.File(directory, "med-${System.currentTimeMillis()}.jpg"))
    // Stored before launching so the TakePicture callback finds the same Uri.
    out.value = uri
    launcher.launch(uri)
}

@Composable
fun MedTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    style: TextStyle = tgBody(14),
    singleLine: Boolean = true,
    maxLines: Int = 1,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        textStyle = style.copy(color = ArchivePalette.ink),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        cursorBrush = SolidColor(ArchivePalette.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Placeholder is drawn under the inner field in the same box, and only while the
                // value is empty.
                if (value.isEmpty()) Text(placeholder, color = TG.inkFaint, style = style, maxLines = if (singleLine) 1 else maxLines)
                inner()
            }
        },
    )
}

@Composable
fun MedFormField(text: String, onChange: (String) -> Unit, background: Color, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .background(background, RoundedCornerShape(9.dp))
            .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all the width left beside the 24.dp chevron.
        MedTextField(text, onChange, "剂型，如 片", Modifier.weight(1f).padding(vertical = 3.dp))
        Box {
            Box(Modifier.size(24.dp).tap { open = true }, contentAlignment = Alignment.Center) {
                SFIcon("chevron.up.chevron.down", ArchivePalette.secondary, 14.dp)
            }
            // TGMenu dismisses before running an item, so picking a preset closes the menu and
            // then sets the text.
            TGMenu(open, { open = false }, commonForms.map { form -> form to { onChange(form) } })
        }
    }
}

@Composable
fun TGMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<Pair<String, () -> Unit>>,
    icons: List<String> = emptyList(),
    destructive: Set<Int> = emptySet(),
) {
    DropdownMenu(expanded, onDismiss, shape = RoundedCornerShape(14.dp), containerColor = Color.White) {
        // icons and destructive are matched to items by position; an index with no icon gets no
        // trailing icon.
        items.forEachIndexed { index, (label, action) ->
            val color = if (index in destructive) TG.terracotta else TG.ink
            DropdownMenuItem(
                text = { Text(label, color = color, style = tgBody(15)) },
                onClick = {
                    onDismiss()
                    action()
                },
                trailingIcon = icons.getOrNull(index)?.let { icon -> { SFIcon(icon, color, 14.dp) } },
            )
        }
    }
}

@Composable
fun MedGeneHintCard(hint: MedGeneHint) {
    // Only the exact level "high" gets terracotta warning styling; any other value uses the amber
    // look.
    val warning = hint.level == "high"
    val tint = if (warning) TG.terraTint else TG.amberTint
    val tone = if (warning) TG.terracotta else MedPalette.tone
    Column(
        Modifier.fillMaxWidth().background(tint.copy(alpha = .7f), RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SFIcon("waveform.path.ecg", tone, 14.dp)
            Text("你的基因报告里有相关提示", color = tone, style = tgBody(13, Semibold))
        }
        Text(hint.title, color = ArchivePalette.ink, style = tgBody(16, Bold))
        Text(hint.detail, color = ArchivePalette.secondary, style = tgBody(13).copy(lineHeight = 19.sp))
        if (hint.advice.isNotEmpty()) Text(hint.advice, color = ArchivePalette.ink, style = tgBody(13).copy(lineHeight = 19.sp))
        Text("就诊开药时，可以把这条结果告诉医生。", color = ArchivePalette.secondary, style = tgBody(12))
    }
}

@Composable
fun MedInfoPreview(med: Medication) {
    Column(
        Modifier.fillMaxWidth().archiveCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each section is skipped when its data is empty; with both empty only the padded card
        // remains.
        if (med.purpose.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("用来做什么", color = ArchivePalette.secondary, style = tgBody(12, Medium))
                Text(med.purpose, color = ArchivePalette.ink, style = tgBody(15).copy(lineHeight = 21.sp))
            }
        }
        if (med.cautions.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("需要注意", color = ArchivePalette.secondary, style = tgBody(12, Medium))
                // At most the first three cautions are shown.
                med.cautions.take(3).forEach { Bullet(it, MedPalette.tone, tgBody(14).copy(lineHeight = 20.sp)) }
            }
        }
    }
}

@Composable
fun Bullet(text: String, color: Color, style: TextStyle = tgBody(15).copy(lineHeight = 21.sp), spacing: Dp = 8.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
        // Top padding roughly centres the 5.dp dot on the first line: at 14sp it is (14 × 1.35 −
        // 5) / 2 = 6.95.dp.
        Box(Modifier.padding(top = ((style.fontSize.value * 1.35f - 5f) / 2f).dp).size(5.dp).background(color, CircleShape))
        Text(text, color = ArchivePalette.ink, style = style)
    }
}
