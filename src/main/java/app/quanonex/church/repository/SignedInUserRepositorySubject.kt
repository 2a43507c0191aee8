/*
 * Lets observers subscribe to and unsubscribe from signed-in user and member changes.
 */
package app.quanonex.church.repository

interface SignedInUserRepositorySubject {
    fun addObserver(observer: SignedInUserRepository.Observer)
    fun removeObserver(observer: SignedInUserRepository.Observer)
}
