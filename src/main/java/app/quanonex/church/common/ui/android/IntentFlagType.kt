package app.quanonex.church.common.ui.android

/**
 * How the started page relates to the back stack: CLEAR_TOP reuses the page already on the stack
 * and closes those above it; CLEAR_TASK_CREATE_NEW_TASK starts it as the only page of a new task.
 */
enum class IntentFlagType {
    CLEAR_TASK_CREATE_NEW_TASK,
    CLEAR_TOP
}
