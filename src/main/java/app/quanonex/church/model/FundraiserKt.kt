/*
 * Extensions that derive post data, direct-debit flags and display text from a fundraiser, reading
 * its payment methods and last debit date.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.core.isNotNullOrBlank

fun Fundraiser.toPostFundraiser(): PostFundraiser {
    // Copies only the shared content fields and drops the payment methods, QR code and debit
    // dates.
    return PostFundraiser(
        _id = _id,
        name = name,
        description = description,
        images = images,
        videos = videos,
        pdfs = pdfs,
        linkPreviews = linkPreviews,
        isExpired = isExpired
    )
}

val Fundraiser.hasSupportForDirectDebit: Boolean
    get() = paymentMethods.contains(PaymentMethod.DIRECT_DEBIT)

/**
 * Open-ended means direct debit is offered but no last debit date is set.
 */
val Fundraiser.hasDirectDebitWithoutEndDate: Boolean
    get() = hasSupportForDirectDebit && lastDirectDebitDate == null

/**
 * Uses the name whenever the description is blank.
 */
val Fundraiser.postMessage: String
    get() = if (description.isNotNullOrBlank()) description else name

val PostFundraiser.postMessage: String
    get() = if (description.isNotNullOrBlank()) description else name
