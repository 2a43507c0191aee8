// A stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer), whose native part
// Robolectric lacks, for tests: a document that starts as a PDF opens with one blank A4-shaped page,
// which renders as the white bitmap it is given. Tests register both shadows with @Config(shadows = ...).
package stubs.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var renderer: PdfRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val header = ByteArray(5).also { FileInputStream(input.fileDescriptor).read(it) }
        if (String(header) != "%PDF-") throw IOException("not a PDF")
    }

    @Implementation
    fun getPageCount() = 1

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class PdfPageStandIn {
    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {}

    @Implementation
    fun getWidth() = 210

    @Implementation
    fun getHeight() = 297

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
