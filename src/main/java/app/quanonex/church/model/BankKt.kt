package app.quanonex.church.model

/**
 * Takes the first four BIC characters, uppercased: "abcdefgh" gives "ABCD"; a shorter BIC throws.
 */
fun Bank.getCode() = bic.substring(0, 4).uppercase()
