/*
 * Pairs a ForgotPinFlowType with the PinFlow used alongside it.
 */
package app.quanonex.church.model

data class ForgotPinFlow(
    val type: ForgotPinFlowType,
    val pinFlow: PinFlow
)
