package app.quanonex.church.deeplink

/**
 * Deep link that opens the page to discover groups.
 */
object ShareDiscoverGroups : DeepLink()
