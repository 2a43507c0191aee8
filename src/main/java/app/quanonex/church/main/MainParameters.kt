/*
 * Holds the active tab, MY_CHURCH by default, and an optional information message type.
 */
package app.quanonex.church.main

import app.quanonex.church.donkey.InformationMessageType

data class MainParameters(
    var informationMessageType: InformationMessageType? = null,
    var activeTab: MainView.Tab = MainView.Tab.MY_CHURCH
)
