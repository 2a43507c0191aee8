/*
 * Postal address in which each part may be absent.
 */
package app.quanonex.church.model

data class Address(
    val street: String? = null,
    val zipCode: String? = null,
    val city: String? = null
)
