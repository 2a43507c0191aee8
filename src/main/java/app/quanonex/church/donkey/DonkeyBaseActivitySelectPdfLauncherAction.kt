package app.quanonex.church.donkey

import android.net.Uri

import app.quanonex.church.model.LocalPdf

/**
 * Handles a [DonkeyBaseActivity.selectPdfLauncher] result by loading the pdf and passing it on.
 */
internal class DonkeyBaseActivitySelectPdfLauncherAction(
    private val viewModel: DonkeyBaseActivity,
    private val pdfUri: Uri
) {
    suspend operator fun invoke() {
        // An unreadable pdf ends here quietly, and onPdfSelected is not called.
        val localPdf = viewModel.getLocalPdf(pdfUri) ?: return

        viewModel.onPdfSelected(localPdf)
    }
}
