/*
 * Fetches the PDF's bytes from the file repository, saves them via the view, stores the returned
 * URI on the PDF and opens it; failures are reported and progress reset.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.isDownloading

/**
 * Downloads a [RemotePdf], saves it and opens it.
 *
 * @param remotePdf The [RemotePdf] to download.
 *
 */
suspend fun PostDetailController.downloadPdf(remotePdf: RemotePdf) {
    // Skips a PDF already marked downloading, so repeated calls start no second download.
    if (remotePdf.isDownloading) return

    try {
        val response = fileRepository.downloadFile(remotePdf.key,
            downloadPdfProgressListener(remotePdf))

        val uri = view.saveFile(response.byteStream(), remotePdf.key)
        remotePdf.uri = uri

        view.notifyDownloadPdfCompleted(remotePdf)

        uri?.let { view.openPdf(it) }
    } catch (e: Exception) {
        onErrorOccurred(DonkeyError(e))
        remotePdf.downloadProgress = 0
        view.notifyDownloadPdfFailed(remotePdf, e)
    }
}
