package app.quanonex.church.model

/**
 * MY_CHURCH is built by the app itself; the server sends the others.
 */
enum class GroupType {
    HOME,
    START,
    INVITATION_ONLY,
    MY_CHURCH
}
