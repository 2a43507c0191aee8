package app.quanonex.church.model

/**
 * The rollout a church belongs to; it chooses the church's hosts.
 */
enum class Batch {
    FIRST,
    SECOND
}
