package app.quanonex.church.main.giving.selectaction

/**
 * The kinds of row the select-giving-action page offers.
 */
enum class GivingActionType {
    CHARITIES,
    FUNDRAISER,
    CREATE_FUNDRAISER
}
