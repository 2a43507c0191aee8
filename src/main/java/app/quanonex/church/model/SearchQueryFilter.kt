package app.quanonex.church.model

import app.quanonex.church.common.extension.core.filterValuesNotNull

data class SearchQueryFilter(val query: String = "") {

    /**
     * Splits on single spaces and drops blanks, so an empty query has no sub-queries and matches
     * nothing.
     */
    private val subQueries: List<String> get() = query.split(" ").filter { it.isNotBlank() }

    private fun mapValueByQuery(values: List<String>, queryOnStart: Boolean): List<QueryMatch> {
        return subQueries
            .map { subQuery ->
                subQuery to values.firstOrNull { value ->
                    when (queryOnStart) {
                        true -> value.startsWith(subQuery, ignoreCase = true)
                        false -> value.contains(subQuery, ignoreCase = true)
                    }
                }
            }
            .toMap()
            .filterValuesNotNull()
            .map { QueryMatch(query = it.key, match = it.value) }
    }

    fun queriesForFirstName(user: User) = mapValueByQuery(user.firstName.orEmpty().split(" ").filter { it.isNotBlank() }, true)

    fun queriesForLastName(user: User) = mapValueByQuery(user.lastName.orEmpty().split(" ").filter { it.isNotBlank() }, true)

    fun queriesForFunctions(user: User) = mapValueByQuery(user.functions.flatMap { it.split(" ") }, true)

    /**
     * A user is kept when any sub-query starts any word of any field.
     */
    fun <T : User> applyTo(input: List<T>): List<T> {
        return input.filter { user ->
            queriesForFirstName(user).isNotEmpty() ||
                    queriesForLastName(user).isNotEmpty() ||
                    queriesForFunctions(user).isNotEmpty()
        }
    }

    /**
     * Groups match anywhere inside a word, unlike users.
     */
    fun queriesForName(group: Group) = mapValueByQuery(group.name.split(" ").filter { it.isNotBlank() }, false)

    fun queriesForDescription(group: Group) = mapValueByQuery((group.description ?: "").split(" ").filter { it.isNotBlank() }, false)

    fun applyToGroups(input: List<Group>): List<Group> {
        return input.filter { group ->
            queriesForName(group).isNotEmpty() || queriesForDescription(group).isNotEmpty()
        }
    }
}
