/*
 * Receives keyed progress updates and, for its own PDF only, stores the progress and tells the
 * controller's view to refresh it.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.RemotePdf

class PdfDownloadProgressListener(private val remotePdf: RemotePdf,
                                  private val controller: PostDetailController)
    : Function2<String, Int, Unit> {

    override fun invoke(key: String, progress: Int) {
        if (key == remotePdf.key) {
            remotePdf.downloadProgress = progress
            controller.view.notifyDownloadPdfProgressUpdated(remotePdf)
        }
    }
}
