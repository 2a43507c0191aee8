/*
 * Declares how NotificationRepository observers get registered and unregistered.
 */
package app.quanonex.church.repository

interface NotificationRepositorySubject {
    fun addObserver(observer: NotificationRepository.Observer)
    fun removeObserver(observer: NotificationRepository.Observer)
}
