/*
 * Boolean extension properties that classify MoneyTransferFlow values, with a fixed JVM class name
 * for Java callers.
 */
@file:JvmName("MoneyTransferViewKt")

package app.quanonex.church.main.giving.moneytransfer

import app.quanonex.church.main.giving.moneytransfer.MoneyTransferView.MoneyTransferFlow

/**
 * True only for UPDATE_BALANCE, UPDATE_BALANCE_AND_DONATE_TO_CHARITIES and
 * DONATE_TO_FUNDRAISER_WITH_IDEAL; DONATE_TO_CHARITIES and the direct debit flow give false.
 */
val MoneyTransferFlow.isCallbackFromBank: Boolean
    get() = listOf<MoneyTransferFlow>(
        MoneyTransferFlow.UPDATE_BALANCE,
        MoneyTransferFlow.UPDATE_BALANCE_AND_DONATE_TO_CHARITIES,
        MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_IDEAL
    ).contains(this)

val MoneyTransferFlow.isDonateToCharities: Boolean
    get() = this == MoneyTransferFlow.DONATE_TO_CHARITIES

val MoneyTransferFlow.isDonateToFundraiserWithDirectDebit: Boolean
    get() = this == MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT

val MoneyTransferFlow.isUpdateBalance: Boolean
    get() = this == MoneyTransferFlow.UPDATE_BALANCE

val MoneyTransferFlow.isUpdateBalanceAndDonateToCharities: Boolean
    get() = this == MoneyTransferFlow.UPDATE_BALANCE_AND_DONATE_TO_CHARITIES
