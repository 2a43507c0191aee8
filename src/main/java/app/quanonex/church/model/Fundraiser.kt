package app.quanonex.church.model

import org.joda.time.DateTime

/**
 * paymentMethods and qrCode have no defaults, so every Fundraiser must supply them; the direct
 * debit fields stay null when unknown.
 */
data class Fundraiser(
    val _id: String,
    val name: String,
    val description: String,
    val images: List<Image> = emptyList(),
    val videos: List<Video> = emptyList(),
    val pdfs: List<RemotePdf> = emptyList(),
    val linkPreviews: List<LinkPreview> = emptyList(),
    val isExpired: Boolean = false,

    val paymentMethods: List<PaymentMethod>,

    val qrCode: QRCode,

    /**
     * The date of the next direct debit, if any
     */
    val nextDirectDebitDate: DateTime? = null,

    /**
     * The date of the last direct debit, if any
     */
    val lastDirectDebitDate: DateTime? = null,

    /**
     * The total number of direct debit terms, if known
     */
    val numberOfDirectDebitTerms: Int? = null
)
