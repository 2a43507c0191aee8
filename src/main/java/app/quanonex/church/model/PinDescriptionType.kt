package app.quanonex.church.model

/**
 * Chooses the explanation shown above the PIN field.
 */
enum class PinDescriptionType {
    PROTECT_BALANCE,
    RECURRING,
    CREATE_SETTINGS,
    CREATE_CHARITY_OR_FUNDRAISER
}
