// A stand-in for the device's PDF engine, whose native part (pdfium) Robolectric lacks, for tests: a
// Robolectric shadow of android.graphics.pdf.PdfProcessor, the hidden class that PdfRenderer and its
// Page hand all their work to from Android 15 (SDK 35) on, so PdfRenderer's own code runs as on a
// device. A document that starts as a PDF opens with one page, sized as its first /MediaBox says (A4,
// 595 x 842 points, without one), which renders as the blank bitmap it is given; anything else fails
// to open with an IOException. Registered for every test in src/test/resources/robolectric.properties.
package stubs.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfProcessorStandIn {
    private var size = 595 to 842

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val number = """\s*(-?[\d.]+)"""
        Regex("""/MediaBox\s*\[$number$number$number$number\s*]""").find(text)?.groupValues?.drop(1)?.map { it.toFloat().toInt() }
            ?.let { (x0, y0, x1, y1) -> size = (x1 - x0) to (y1 - y0) }
    }

    @Implementation fun getNumPages() = 1
    @Implementation fun getPageWidth(page: Int) = size.first
    @Implementation fun getPageHeight(page: Int) = size.second
    @Implementation fun retainPage(page: Int) = Unit
    @Implementation fun releasePage(page: Int) = Unit
    @Implementation fun ensurePdfDestroyed() = Unit

    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, isFormRender: Boolean) = Unit
}
