/*
 * Key/value receipt line whose id defaults to a random non-negative Int.
 */
package app.quanonex.church.main.giving.moneytransfer

import kotlin.random.Random

data class ReceiptItem(val key: String, val value: String, val id: Int = Random.nextInt(0, Int.MAX_VALUE))
