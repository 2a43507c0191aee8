package app.quanonex.church.common.extension.core

/**
 * Logical implication: false only when this is true and the other is false.
 */
infix fun Boolean.implies(other: Boolean): Boolean = !this || other
