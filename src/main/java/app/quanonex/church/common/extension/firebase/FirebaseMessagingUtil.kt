/*
 * Suspends until the messaging token task finishes, then resumes with the token on success or
 * throws the task's exception on failure.
 */
package app.quanonex.church.common.extension.firebase

import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun FirebaseMessaging.getTokenAsync(): String = suspendCoroutine { continuation ->

    token.addOnSuccessListener { token ->
        continuation.resume(token)
    }
    token.addOnFailureListener { exception ->
        continuation.resumeWithException(exception)
    }
}
