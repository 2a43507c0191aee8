package app.quanonex.church.common.extension.core

/**
 * The letters a to z, lowercase and in order.
 */
val alphabet: List<Char> = ('a'..'z').toList()

/**
 * True for a letter of the alphabet, in either case.
 */
fun Char.isInAlphabet(): Boolean = lowercaseChar() in alphabet
