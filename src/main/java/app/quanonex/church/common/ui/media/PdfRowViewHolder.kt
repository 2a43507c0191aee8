package app.quanonex.church.common.ui.media

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.RemotePdf

import com.bumptech.glide.load.model.GlideUrl

/**
 * Row wrapper around one PdfView. It forwards both callbacks and the editable state to it.
 */
class PdfRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {
    var onDeletePdfButtonClicked: ((Pdf) -> Unit)? = null
        set(value) {
            // Pushes the callback into the PdfView, so assigning it after binding still takes
            // effect.
            field = value
            containerView.findViewById<PdfView>(R.id.rowPdfView)
                .onDeletePdfButtonClicked = value
        }

    var onPdfButtonClicked: ((Pdf) -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<PdfView>(R.id.rowPdfView)
                .onPdfButtonClicked = value
        }

    fun updateWith(pdf: Pdf, fileUrl: (String) -> GlideUrl, editable: Boolean = false) {
        containerView.findViewById<PdfView>(R.id.rowPdfView)
            .isEditable = editable
        // Any other Pdf type leaves the view's content unchanged. Remote PDFs get the inverse of
        // editable.
        when (pdf) {
            is RemotePdf -> containerView.findViewById<PdfView>(R.id.rowPdfView)
                .setPdf(pdf, fileUrl, !editable)
            is LocalPdf -> containerView.findViewById<PdfView>(R.id.rowPdfView)
                .setLocalPdf(pdf)
        }
    }
}
