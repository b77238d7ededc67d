// Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, which has none (the tests and
// the start, StartApp: stubs/ is compiled for the tests, never into the app). A Robolectric shadow that opens the
// document with the pdfbox-android already in the build and draws its pages into the bitmap, so
// that the app's own ai/Media code runs. Register it with
// @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class]).
package cn.mellatec.health.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    // The descriptor stays open: its owner closes it, as with the real renderer. pdfbox-android
    // reads its fonts and cmaps from the app's assets.
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        doc = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() = doc.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var doc: PDDocument
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
            this.index = index
        }

        /** Size in points (1/72 inch), as the real page reports it. */
        @Implementation
        fun getWidth(): Int = doc.getPage(index).cropBox.width.toInt()

        @Implementation
        fun getHeight(): Int = doc.getPage(index).cropBox.height.toInt()

        @Implementation
        fun getIndex(): Int = index

        /** Draws the page through [transform] (page points → bitmap pixels; null fits the bitmap):
         *  pdfbox renders it at the transform's scale, and the canvas places that image. */
        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val m = transform ?: Matrix().apply {
                setScale(destination.width / getWidth().toFloat(), destination.height / getHeight().toFloat())
            }
            val scale = FloatArray(9).also { m.getValues(it) }[Matrix.MSCALE_X]
            val image = PDFRenderer(doc).renderImage(index, scale)
            val canvas = Canvas(destination)
            destClip?.let { canvas.clipRect(it) }
            canvas.drawBitmap(image, Matrix(m).apply { preScale(1 / scale, 1 / scale) }, Paint(Paint.FILTER_BITMAP_FLAG))
        }

        @Implementation
        fun close() {}
    }
}
