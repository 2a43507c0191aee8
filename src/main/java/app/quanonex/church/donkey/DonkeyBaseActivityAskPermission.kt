/*
 * Suspends on requestPermission for one permission and returns its Boolean result.
 */
package app.quanonex.church.donkey

import app.quanonex.church.model.AndroidPermission

internal suspend fun DonkeyBaseActivity.askPermission(permission: AndroidPermission): Boolean {
    return requestPermission(permission)
}
