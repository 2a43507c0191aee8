/*
 * Pairs one search subquery with the first value it matched.
 */
package app.quanonex.church.model

data class QueryMatch(
    val query: String,
    val match: String
)
