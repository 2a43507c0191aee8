package app.quanonex.church.common.extension.android.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException

/**
 * Renders the first page of the PDF at uri to a bitmap of the page's size (in points), on a white
 * background. Throws FileNotFoundException when the content cannot be opened.
 */
suspend fun Context.thumbnailForPdf(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val fileDescriptor = contentResolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException(uri.toString())
    val pdfRenderer = try {
        PdfRenderer(fileDescriptor)
    } catch (e: Throwable) {
        fileDescriptor.close()
        throw e
    }
    pdfRenderer.use { renderer ->
        renderer.openPage(0).use { page ->
            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            // PDF pages are drawn without a background; transparent areas would show as black.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }
}
