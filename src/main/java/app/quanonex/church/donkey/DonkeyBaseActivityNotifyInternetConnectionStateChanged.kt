package app.quanonex.church.donkey

/**
 * Notifies user via snackbar of change of internet connection.
 */
internal class DonkeyBaseActivityNotifyInternetConnectionStateChanged(
    private val isConnected: Boolean,
    private val viewModel: DonkeyBaseActivity
) : () -> Unit {
    override fun invoke() {
        // A lost connection is not handled here; only regaining it does anything.
        if (isConnected) {
            // Back online: take down the connection snackbar.
            viewModel.internetConnectionSnackbar.dismiss()
        }
    }
}
