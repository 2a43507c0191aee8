/*
 * Bank identified by its name and BIC.
 */
package app.quanonex.church.model

data class Bank(val name: String, val bic: String)
