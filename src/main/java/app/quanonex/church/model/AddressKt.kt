/*
 * Checks an Address for all three parts filled in, or for all three null or blank.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.core.isNotNullOrBlank

fun Address.isComplete(): Boolean = street.isNotNullOrBlank() && zipCode.isNotNullOrBlank() && city.isNotNullOrBlank()

fun Address.isNullOrBlank(): Boolean = street.isNullOrBlank() && zipCode.isNullOrBlank() && city.isNullOrBlank()
