package app.quanonex.church.model

/**
 * Settings a PIN screen passes along to the screens after it. With no confirmation mode the
 * confirmation button reads "proceed".
 */
data class PinFlow(
    val page: Page = Page.MAIN,
    val pinMode: PinMode = PinMode.AUTHORIZE,
    val pinDescriptionType: PinDescriptionType = PinDescriptionType.PROTECT_BALANCE,
    val pinConfirmationMode: PinConfirmationMode? = null,
    val useModalPopTransition: Boolean = false,
    val revokeAccessOnDestroy: Boolean = false
)
