/*
 * Shows one PDF of a post in a read-only, non-clickable PdfView, choosing between a local file and
 * a remote one, and resets the view on reuse.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.model.Post

import com.bumptech.glide.load.model.GlideUrl

class PostPdfRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<PdfView>(R.id.rowPostPdfView).prepareForReuse()
    }

    fun updateWith(post: Post, fileUrl: (String) -> GlideUrl?) {
        val concept = post.isConcept
        val localPdf = post.localPdfs.firstOrNull()
        val remotePdf = post.pdfs.firstOrNull()
        val rowPostPdfView = containerView.findViewById<PdfView>(R.id.rowPostPdfView)
        rowPostPdfView.isEditable = false
        rowPostPdfView.isClickable = false
        // A concept post prefers its local PDF, and otherwise the first remote PDF is used. With
        // neither, the view is left as it was.
        if (concept && localPdf != null) {
            rowPostPdfView.setLocalPdf(localPdf)
        } else if (remotePdf != null) {
            rowPostPdfView.setPdf(remotePdf, fileUrl, false)
        }
    }
}
