/*
 * Root type for the deep link kinds the app can handle.
 */
package app.quanonex.church.deeplink

sealed class  DeepLink
