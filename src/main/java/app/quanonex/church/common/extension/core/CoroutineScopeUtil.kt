package app.quanonex.church.common.extension.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Launches the block in this scope (with the given context, e.g. a dispatcher) inside a
 * supervisorScope, so a failing child coroutine, such as an async whose await is caught, does not
 * cancel the block or its other children.
 */
fun CoroutineScope.launchWithSupervisorScope(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) {
    launchWithSupervisorScopeAndReturnJob(context, block)
}

/**
 * As launchWithSupervisorScope, returning the launched job so it can be cancelled or joined.
 */
fun CoroutineScope.launchWithSupervisorScopeAndReturnJob(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = launch(context) { supervisorScope { block() } }

/**
 * A function that runs the action in the scope once waitMillis have passed since its last call:
 * every call cancels the action still waiting and starts the wait again.
 */
fun debounceHandler(waitMillis: Long, coroutineScope: CoroutineScope, action: () -> Unit): () -> Unit {
    var job: Job? = null
    return {
        job?.cancel()
        job = coroutineScope.launch {
            delay(waitMillis)
            action()
        }
    }
}
