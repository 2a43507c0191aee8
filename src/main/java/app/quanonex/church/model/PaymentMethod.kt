/*
 * Ways a payment can be made: iDEAL or direct debit.
 */
package app.quanonex.church.model

enum class PaymentMethod {
    IDEAL,
    DIRECT_DEBIT
}
