package app.quanonex.church.common.extension.core

import java.text.NumberFormat
import java.util.Currency

/**
 * An amount in euros, written the way the default locale writes currency.
 */
fun Float.formatAsCurrency(): String =
    NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance("EUR") }.format(this)
