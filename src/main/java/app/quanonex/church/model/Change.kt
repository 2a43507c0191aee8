/*
 * Pairs a value from before an update with the value after it.
 */
package app.quanonex.church.model

data class Change<T>(val oldData: T, val newData: T)
