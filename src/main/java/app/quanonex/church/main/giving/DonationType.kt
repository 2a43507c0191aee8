package app.quanonex.church.main.giving

/**
 * A one-off gift (iDEAL) or a recurring one (direct debit).
 */
enum class DonationType {
    SINGLE,
    RECURRING
}
