package app.quanonex.church.model

/**
 * CLOSE labels the confirmation button "close" instead of "proceed".
 */
enum class PinConfirmationMode {
    CLOSE
}
