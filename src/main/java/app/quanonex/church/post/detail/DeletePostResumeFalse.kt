/*
 * No-argument callback that resumes the held Boolean continuation with false on invocation.
 */
package app.quanonex.church.post.detail

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class DeletePostResumeFalse(
		private val continuation : Continuation<Boolean>) : () -> Unit {

	override fun invoke() {
		continuation.resume(false)
	}
}
