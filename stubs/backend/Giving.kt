// A stand-in for the app's backend, for tests and tries on this machine.
// This file: giving (wallet balance, charities, fundraisers, banks, iDEAL transactions, direct debit).
// Payments stay unpaid here: no route sets a transaction SUCCEEDED; only test code may, through State.
package stubs.backend

import java.math.BigInteger
import java.time.LocalDate

fun State.fundraiser(id: String): Fundraiser = fundraisers[id] ?: notFound(Codes.FUNDRAISER_NOT_FOUND)

fun State.qrCodeJson(fundraiserId: String?): Map<String, Any?> {
    val key = fundraiserId?.let { "fundraiser-qr-$it.png" } ?: churchQrKey
    if (key !in files) files[key] = placeholderPng()
    val url = "$givingUrl/org.example.churchapp" + (fundraiserId?.let { "?fundraiserId=$it" } ?: "")
    return mapOf("url" to url, "imageKey" to key, "thumbnailKey" to key)
}

fun postFundraiserJson(f: Fundraiser): Map<String, Any?> = linkedMapOf(
    "_id" to f.id, "name" to f.name, "description" to f.description, "images" to f.images, "videos" to f.videos,
    "pdfs" to f.pdfs, "linkPreviews" to f.linkPreviews, "isExpired" to f.stopped,
)

fun State.fundraiserJson(f: Fundraiser): Map<String, Any?> = LinkedHashMap(postFundraiserJson(f)).apply {
    put("paymentMethods", f.paymentMethods)
    put("qrCode", qrCodeJson(f.id))
    if ("DIRECT_DEBIT" in f.paymentMethods && !f.stopped) {
        val next = LocalDate.now(ZONE).withDayOfMonth(1).plusMonths(1)
        put("nextDirectDebitDate", iso(next.atStartOfDay(ZONE).toInstant().toEpochMilli()))
        f.directDebitTerms?.let {
            put("lastDirectDebitDate", iso(next.plusMonths(it - 1L).atStartOfDay(ZONE).toInstant().toEpochMilli()))
            put("numberOfDirectDebitTerms", it)
        }
    }
}

fun charityJson(c: Charity) = mapOf("id" to c.id, "name" to c.name, "description" to c.description)

/** ISO 13616: country, check digits, mod 97 == 1. */
fun isValidIban(raw: String): Boolean {
    val iban = raw.replace(" ", "").uppercase()
    if (iban.length !in 15..34 || !iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]+"))) return false
    if (iban.startsWith("NL") && iban.length != 18) return false
    val digits = (iban.substring(4) + iban.substring(0, 4)).map { if (it.isLetter()) (it - 'A' + 10).toString() else it.toString() }.joinToString("")
    return BigInteger(digits).mod(BigInteger.valueOf(97)).toInt() == 1
}

private fun State.amount(v: Double?): Double {
    val a = v ?: bad()
    if (a <= 0 || a > maxAmount) bad()
    return Math.round(a * 100) / 100.0
}

private fun State.bank(bic: String?): String = banks.firstOrNull { it.second.equals(bic, true) }?.second ?: bad()

private fun State.startIdeal(me: Account, kind: String, amount: Double, bic: String, fundraiserId: String?): Map<String, Any?> {
    val t = Transaction(nextTransactionId++, me.id, kind, amount, bic, fundraiserId).also { transactions[it.id] = it }
    log("iDEAL transaction ${t.id} ($kind, $amount EUR, $bic) opened for ${me.emailAddress}; it stays ${t.status}")
    return mapOf("paymentUrl" to "$baseUrl/pay/${t.id}")
}

private fun State.causeManager(r: Req): Account = member(r).also { if (!it.admin) denied() }

private fun State.applyFundraiserParts(f: Fundraiser, mp: Multipart, old: MediaSet?) {
    val name = mp.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: bad()
    val previews = linkPreviews(mp)
    val media = media(mp, old)
    f.name = name
    f.description = mp.text("description").orEmpty()
    f.images = media.images
    f.videos = media.videos
    f.pdfs = media.pdfs
    f.linkPreviews = previews
}

fun Router.givingRoutes(s: State) {
    get("/api/v2/giving/charities") { r ->
        s.auth(r)
        mapOf("charities" to s.charities.values.filter { it.isActive }.map(::charityJson), "qrCode" to s.qrCodeJson(null))
    }
    get("/api/v1/giving/balance") { r ->
        val me = s.auth(r)
        r.query["transactionId"]?.let { id ->
            val t = s.transactions[id.toIntOrNull() ?: bad()] ?: bad()
            if (t.userId != me.id) denied()
        }
        mapOf("amount" to s.balance(me.id))
    }
    get("/api/v1/giving/transactioncosts") { r -> s.auth(r); mapOf("transactionCosts" to s.transactionCosts) }
    get("/api/v3/giving/fundraisers") { r ->
        s.auth(r)
        mapOf("fundraisers" to s.fundraisers.values.filter { !it.stopped }.sortedByDescending { it.createdAt }.map { s.fundraiserJson(it) })
    }
    get("/api/v2/giving/fundraisers/{fundraiserId}") { r -> s.auth(r); s.fundraiserJson(s.fundraiser(r.param("fundraiserId"))) }
    get("/api/v1/giving/banks") { r -> s.auth(r); s.banks.map { mapOf("name" to it.first, "bic" to it.second) } }
    post("/api/v1/giving/balance") { r ->
        val me = s.auth(r)
        val b = r.json()
        s.startIdeal(me, "TOPUP", s.amount(b.num("amount")), s.bank(b.str("bic")), null)
    }
    get("/api/v1/giving/transactions/{transactionId}/status") { r ->
        val me = s.auth(r)
        val t = s.transactions[r.param("transactionId").toIntOrNull() ?: bad()] ?: bad()
        if (t.userId != me.id) denied()
        mapOf("isSucceeded" to (t.status == "SUCCEEDED"))
    }
    post("/api/v1/giving/charities/donate") { r ->
        val me = s.auth(r)
        val donations = r.jsonList().map { it.asObject() }.map { d ->
            val id = d.num("charityId")?.toInt() ?: bad()
            if (s.charities[id]?.isActive != true) notFound(Codes.CHARITY_NOT_FOUND)
            Donation(me.id, id, s.amount(d.num("amount")))
        }
        if (donations.isEmpty()) bad()
        if (donations.sumOf { it.amount } > s.balance(me.id) + 0.0001) bad()
        s.donations += donations
        s.log("${me.emailAddress} gave ${donations.joinToString { "${it.amount} EUR to charity ${it.charityId}" }} from the balance")
        Unit
    }
    post("/api/v1/giving/fundraisers/{fundraiserId}/donate") { r ->
        val me = s.auth(r)
        val f = s.fundraiser(r.param("fundraiserId"))
        if (f.stopped) bad()
        val b = r.json()
        val amount = s.amount(b.num("amount"))
        when (b.str("paymentMethod")) {
            "IDEAL" -> s.startIdeal(me, "FUNDRAISER_IDEAL", amount, s.bank(b.str("bic")), f.id)
            "DIRECT_DEBIT" -> {
                if ("DIRECT_DEBIT" !in f.paymentMethods) bad()
                val iban = b.reqStr("iban").replace(" ", "").uppercase()
                if (!isValidIban(iban)) bad()
                s.directDebitPledges += DirectDebitPledge(me.id, f.id, amount, iban)
                s.log("direct debit of $amount EUR for fundraiser ${f.id} pledged by ${me.emailAddress} from $iban")
                Unit
            }
            else -> bad()
        }
    }
    post("/api/v1/giving/charities") { r ->
        s.causeManager(r)
        val b = r.json()
        val c = Charity(s.nextCharityId++, b.reqStr("name"), b.str("description").orEmpty())
        s.charities[c.id] = c
        charityJson(c)
    }
    patch("/api/v1/giving/charities/{charityId}") { r ->
        s.causeManager(r)
        val c = s.charities[r.param("charityId").toIntOrNull() ?: bad()] ?: notFound(Codes.CHARITY_NOT_FOUND)
        val b = r.json()
        c.description = b.str("description") ?: c.description
        c.isActive = b.bool("isActive") ?: c.isActive
        charityJson(c)
    }
    post("/api/v1/giving/fundraisers") { r ->
        s.causeManager(r)
        val f = Fundraiser(newId(), "", "")
        s.applyFundraiserParts(f, r.multipart(), null)
        s.fundraisers[f.id] = f
        s.fundraiserJson(f)
    }
    patch("/api/v1/giving/fundraisers/{fundraiserId}") { r ->
        s.causeManager(r)
        val f = s.fundraiser(r.param("fundraiserId"))
        s.applyFundraiserParts(f, r.multipart(), MediaSet(f.images, f.videos, f.pdfs))
        s.fundraiserJson(f)
    }
    patch("/api/v1/admin/giving/fundraisers/{fundraiserId}/stop") { r ->
        s.causeManager(r)
        s.fundraiser(r.param("fundraiserId")).stopped = true
        Unit
    }
}

/** The stand-in's payment page: says what it is; nothing can be paid here. A cancel link only. */
fun Router.paymentPages(s: State) {
    get("/pay/{transactionId}") { r ->
        val t = s.transactions[r.param("transactionId").toIntOrNull() ?: bad()] ?: notFound(Codes.NOT_FOUND)
        html("<h1>Payment stand-in</h1><p>This page stands in for a bank's iDEAL page, for tests and tries on " +
            "this machine. Nothing can be paid here: the transaction stays unpaid.</p>" +
            "<p>Transaction ${t.id}: ${"%.2f".format(t.amount)} EUR, ${escapeHtml(t.bic)}, status ${t.status}.</p>" +
            "<p><a href=\"/pay/${t.id}/cancel\">Cancel and return</a></p>")
    }
    get("/pay/{transactionId}/cancel") { r ->
        val t = s.transactions[r.param("transactionId").toIntOrNull() ?: bad()] ?: notFound(Codes.NOT_FOUND)
        if (t.status == "OPEN") t.status = "CANCELLED"
        val back = s.idealReturnUrl?.let { base ->
            base + (if ('?' in base) "&" else "?") + "transactionId=${t.id}&amount=${t.amount}" +
                (t.fundraiserId?.let { "&fundraiserId=$it" } ?: "")
        }
        if (back != null) Raw(302, ByteArray(0), "text/plain", mapOf("Location" to back))
        else html("<p>Transaction ${t.id} cancelled.</p>")
    }
}
