/*
 * Names the screen-change animation styles; each one maps to an activity transition.
 */
package app.quanonex.church.common.ui.transition

enum class TransactionType {
    FADE,
    MODAL_POP,
    MODAL_PUSH,
    POP,
    PUSH,
    NONE,
}
