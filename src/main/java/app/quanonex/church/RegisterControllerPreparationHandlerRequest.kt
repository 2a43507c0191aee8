/*
 * Holds a view token together with a handler that accepts a value of any type.
 */
package app.quanonex.church

data class RegisterControllerPreparationHandlerRequest(
    val viewToken: Any,
    val preparationHandler: (Any) -> Unit
)
