package cn.mellatec.health.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min

/** URI ⇄ bytes, and the document → vision-images conversion. */
object Media {

    /** Downscale + JPEG-compress to keep per-query image memory low. */
    fun downscaledJPEG(data: ByteArray, maxDim: Int = 1600, quality: Int = 60): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // A non-positive width means the bytes could not be decoded as an image.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Doubles the sample only while the decoded longest side stays at or above maxDim, so
        // exact scaling below never upscales. For example, 5000px with maxDim 1600 gives sample 2
        // and a decoded side of 2500, which is then scaled to 1600.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        val src = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val rotated = rotateByExif(data, src)
        // The scale is capped at 1, so smaller images keep their size.
        val scale = min(1f, maxDim.toFloat() / max(rotated.width, rotated.height))
        val bmp = if (scale < 1f)
            Bitmap.createScaledBitmap(rotated, (rotated.width * scale).toInt(), (rotated.height * scale).toInt(), true)
        else rotated
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }

    /** decodeByteArray ignores the EXIF orientation; bake it into the bitmap. */
    private fun rotateByExif(data: ByteArray, bmp: Bitmap): Bitmap {
        // Any failure while reading EXIF returns the bitmap unrotated.
        return try {
            val deg = when (ExifInterface(data.inputStream())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (deg == 0f) bmp
            else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(deg) }, true)
        } catch (e: Exception) { bmp }
    }

    /** Raw bytes for a content URI, or null. */
    fun readUri(ctx: Context, uri: Uri): ByteArray? = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()

    /** MIME type or extension says PDF. */
    fun isPdf(ctx: Context, uri: Uri): Boolean {
        if (ctx.contentResolver.getType(uri) == "application/pdf") return true
        // Falls back to the extension when the resolver reports another type or none.
        return uri.toString().lowercase().endsWith(".pdf")
    }

    /** Embedded text of a digital PDF. Empty ⇒ scanned/image-only or unreadable. */
    fun pdfText(ctx: Context, bytes: ByteArray): String = try {
        PDFBoxResourceLoader.init(ctx.applicationContext)
        PDDocument.load(bytes).use { doc -> PDFTextStripper().getText(doc) }
    } catch (e: Exception) {
        ""
    }

    /** Split a portrait image into two overlapping slices (top 0–54% and
     *  bottom 46–100% of the height), after capping the width at maxWidth.
     *  Landscape or square images pass through whole. */
    fun halves(data: ByteArray, maxWidth: Int = 1600): List<ByteArray> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0) return emptyList()
        var sample = 1
        // Uses the shorter side because only the width gets capped. For example, 3000x4000 with
        // maxWidth 1600 keeps sample 1, since 3000/2 = 1500 is below 1600.
        while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxWidth) sample *= 2
        val src = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return emptyList()
        val bmp = rotateByExif(data, src).let { b ->
            if (b.width > maxWidth) Bitmap.createScaledBitmap(b, maxWidth, (b.height.toFloat() * maxWidth / b.width).toInt(), true) else b
        }
        // The two slices overlap by 8% of the height, so a band around the middle appears in both.
        val slices = if (bmp.height > bmp.width) listOf(0.0 to 0.54, 0.46 to 1.0) else listOf(0.0 to 1.0)
        return slices.map { (t, b) ->
            val y = (bmp.height * t).toInt(); val h = (bmp.height * b).toInt() - y
            val part = Bitmap.createBitmap(bmp, 0, y, bmp.width, h)
            ByteArrayOutputStream().also { part.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }
    }

    /** Rasterize a PDF to page images (up to 40 pages, 1600px wide), each with
     *  the embedded text of that page when the PDF has a text layer —
     *  image-only (scanned) pages get null.
     *  Pages are rendered + compressed one at a time so only one decoded
     *  bitmap is alive at once; the compressed JPEGs accumulate for the result. */
    fun pdfPages(ctx: Context, bytes: ByteArray): List<Pair<ByteArray, String?>> {
        // PdfRenderer reads through a file descriptor, so the bytes go to a cache file first; the
        // finally block deletes it even when rendering fails.
        val tmp = File.createTempFile("tg-pdf-", ".pdf", ctx.cacheDir)
        tmp.writeBytes(bytes)
        val images = mutableListOf<ByteArray>()
        try {
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { r ->
                    for (i in 0 until minOf(r.pageCount, 40)) {
                        r.openPage(i).use { page ->
                            val scale = 1600f / page.width
                            val bmp = Bitmap.createBitmap(1600, (page.height * scale).toInt(), Bitmap.Config.ARGB_8888)
                            // The fill is white because JPEG has no alpha, and unpainted
                            // transparent pixels would otherwise not come out as white.
                            bmp.eraseColor(android.graphics.Color.WHITE)
                            val matrix = Matrix().apply { setScale(scale, scale) }
                            page.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            images += ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // a render failure keeps the pages rendered so far
        } finally { tmp.delete() }
        // per-page text via PDFBox
        val pageText = try {
            PDFBoxResourceLoader.init(ctx.applicationContext)
            PDDocument.load(bytes).use { doc ->
                (1..minOf(doc.numberOfPages, images.size)).map { p ->
                    PDFTextStripper().apply { startPage = p; endPage = p }
                        .getText(doc)
                }
            }
        } catch (e: Exception) {
            // With an empty list, every page gets null text.
            emptyList<String>()
        }
        // Blank text counts as no text layer.
        return images.mapIndexed { i, ib -> ib to pageText.getOrNull(i)?.takeIf { it.isNotBlank() } }
    }

    /** Rasterized page images only. */
    fun pdfToImages(ctx: Context, bytes: ByteArray): List<ByteArray> = pdfPages(ctx, bytes).map { it.first }

    /** Read files; PDFs are rasterized, each page carrying its text layer when
     *  present; text/.md/.txt files are joined into the text; anything else is
     *  passed on as an image. */
    fun read(ctx: Context, uris: List<Uri>): FileRead {
        val images = mutableListOf<ByteArray>()
        val pageTexts = mutableListOf<String?>()
        val texts = mutableListOf<String>()
        for (uri in uris) {
            // URIs that cannot be read are skipped without adding any entry.
            val bytes = readUri(ctx, uri) ?: continue
            val mime = ctx.contentResolver.getType(uri) ?: ""
            when {
                isPdf(ctx, uri) -> {
                    // Every image adds exactly one pageTexts entry, so the two lists stay
                    // index-aligned.
                    for ((img, text) in pdfPages(ctx, bytes)) { images += img; pageTexts += text }
                }
                mime.startsWith("text/") || uri.toString().lowercase().let { it.endsWith(".md") || it.endsWith(".txt") } ->
                    texts += bytes.toString(Charsets.UTF_8)
                else -> { images += bytes; pageTexts += null }
            }
        }
        // A form feed separates the contents of different text files.
        return FileRead(images, texts.joinToString("\u000C"), pageTexts)
    }

    class FileRead(
        val images: List<ByteArray>,
        val text: String,
        val pageTexts: List<String?> = emptyList()
    )
}
