/*
 * Maps each transaction type to the activity transition object that plays it.
 */
@file:JvmName("TransactionTypeKt")

package app.quanonex.church.common.ui.transition

fun TransactionType.toTransaction(): BasicActivityTransition {
    // This when has no else branch, so a new enum constant fails to compile until it is mapped
    // here.
    return when (this) {
        TransactionType.FADE -> FadeActivityTransition
        TransactionType.MODAL_POP -> ModalPopActivityTransition
        TransactionType.MODAL_PUSH -> ModalPushActivityTransition
        TransactionType.POP -> PopActivityTransition
        TransactionType.PUSH -> PushActivityTransition
        TransactionType.NONE -> NoActivityTransition
    }
}
