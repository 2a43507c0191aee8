/*
 * Tests SearchQueryFilter on users and groups. For users, a sub-query matches when it begins a
 * word of the first name, last name or a function, ignoring case. For groups, it may sit anywhere
 * inside a word of the name or description. A blank query matches nothing.
 */
package app.quanonex.church.model

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchQueryFilterTest {
    private fun user(id: String, firstName: String, lastName: String, functions: List<String> = emptyList()) =
        DonkeyUser(_id = id, emailAddress = "$id@example.org", firstName = firstName, lastName = lastName, functions = functions)

    private val users = listOf(
        user("1", "Anna Maria", "de Vries"),
        user("2", "Pieter", "Bakker", listOf("Elder", "Youth worker")),
        user("3", "Johan", "Annema")
    )

    @Test
    fun usersMatchWhenASubQueryStartsAWordOfAnyField() {
        // "ann" begins "Anna" (user 1) and "Annema" (user 3); the results keep the order of the
        // input list.
        assertEquals(listOf("1", "3"), SearchQueryFilter("ann").applyTo(users).map { it._id })
        assertEquals(listOf("1"), SearchQueryFilter("maria").applyTo(users).map { it._id })
        assertEquals(listOf("2"), SearchQueryFilter("WORK").applyTo(users).map { it._id })
        // The two spaces still give two sub-queries, and a user who matches any one of them is
        // kept: "joh" finds Johan and "bak" finds Bakker.
        assertEquals(listOf("2", "3"), SearchQueryFilter("joh  bak").applyTo(users).map { it._id })
        // "aria" lies inside "Maria" but begins no word, so nobody matches.
        assertEquals(emptyList<String>(), SearchQueryFilter("aria").applyTo(users).map { it._id })
    }

    @Test
    fun anEmptyQueryMatchesNothing() {
        assertEquals(emptyList<User>(), SearchQueryFilter().applyTo(users))
        assertEquals(emptyList<User>(), SearchQueryFilter("   ").applyTo(users))
    }

    @Test
    fun groupsMatchAnywhereInsideAWordOfNameOrDescription() {
        fun group(id: String, name: String, description: String?) =
            Group(_id = id, type = GroupType.START, name = name, description = description, image = null, canEdit = false)
        val groups = listOf(group("a", "Choir", null), group("b", "Bible study", "Thursday evenings"))
        assertEquals(listOf("a"), SearchQueryFilter("hoi").applyToGroups(groups).map { it._id })
        assertEquals(listOf("b"), SearchQueryFilter("day").applyToGroups(groups).map { it._id })
        assertEquals(emptyList<Group>(), SearchQueryFilter("").applyToGroups(groups))
    }
}
