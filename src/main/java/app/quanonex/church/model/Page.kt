package app.quanonex.church.model

/**
 * The screen a PIN flow returns to once it is done.
 */
enum class Page {
    MAIN,
    PAYMENT,
    CREATE_OR_EDIT_CHARITY,
    FUNDRAISER_NAME,
    MONEY_TRANSFER
}
