/*
 * Exposes navigateToAppSettingsPage as a bound function reference for callers that need a
 * callback.
 */
package app.quanonex.church.donkey

internal fun DonkeyBaseActivity.navigateToAppSettingsCallback(): () -> Unit {
    return ::navigateToAppSettingsPage
}
