package app.quanonex.church.deeplink

/**
 * Deep link to the giving tab with fundraiserId selected there; null selects none.
 */
class Give(val fundraiserId: String?) : DeepLink()
