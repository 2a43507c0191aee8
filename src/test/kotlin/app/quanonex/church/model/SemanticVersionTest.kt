/*
 * Tests that SemanticVersion compares dot-separated parts as numbers from left to right, and
 * treats absent parts as zero for both ordering and equality.
 */
package app.quanonex.church.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SemanticVersionTest {

    @Test
    fun comparesPartsAsNumbersInOrder() {
        // Compared as text, "1.10.0" would sort below "1.9.5"; compared as numbers, the second
        // part 10 beats 9.
        assertTrue(SemanticVersion("1.10.0") > SemanticVersion("1.9.5"))
        assertTrue(SemanticVersion("2") > SemanticVersion("1.99.99"))
        assertTrue(SemanticVersion("2.6.0") < SemanticVersion("2.6.1"))
        assertEquals(
            listOf("1.2.3", "1.10", "2.0.1"),
            listOf("2.0.1", "1.10", "1.2.3").map(::SemanticVersion).sorted().map { it.toString() }
        )
    }

    @Test
    fun missingPartsCountAsZero() {
        assertEquals(SemanticVersion("1.0.0"), SemanticVersion("1"))
        assertEquals(0, SemanticVersion("1.0").compareTo(SemanticVersion("1.0.0")))
    }
}
