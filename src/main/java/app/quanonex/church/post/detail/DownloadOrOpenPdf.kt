package app.quanonex.church.post.detail

import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.RemotePdf

/**
 * Downloads (or opens if already downloaded) a [RemotePdf].
 *
 * @param remotePdf The [RemotePdf] to open or download.
 *
 */
suspend fun PostDetailController.downloadOrOpenPdf(remotePdf: RemotePdf) {
    // Prefers the uri kept on the model, then asks the view; either one opens the file without
    // downloading.
    val uri = remotePdf.uri ?: view.pdfUri(remotePdf)

    if (uri != null) {
        view.openPdf(uri)
        return
    }

    val permission = AndroidPermission.WRITE_EXTERNAL_STORAGE

    // Permission is only asked for when a download is needed.
    if (view.askPermission(permission)) {
        downloadPdf(remotePdf)
    } else {
        view.notifyInformationMessage(InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED)
    }
}
