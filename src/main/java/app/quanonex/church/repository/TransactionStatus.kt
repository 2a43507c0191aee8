/*
 * Outcome of a transaction: whether it succeeded, plus an optional new balance.
 */
package app.quanonex.church.repository

data class TransactionStatus(val isSucceeded: Boolean, val newBalance: Float?)
