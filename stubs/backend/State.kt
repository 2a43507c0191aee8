// A stand-in for the app's backend, for tests and tries on this machine.
// This file: the in-memory state (entities, settings, seed data). Test code may read and change
// it; take `synchronized(state) { ... }` while the server runs, as every handler does.
package stubs.backend

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

typealias Media = MutableMap<String, Any?>

/** A 6-digit code sent by "mail" or "SMS". */
class Code(val code: String, val expiresAt: Long, var attempts: Int = 0)

class Account(val id: String, var emailAddress: String, var passwordHash: String) {
    var applicationId: String? = null
    var language: String? = null
    var confirmed = false
    var signUpCode: Code? = null
    /** Approved church member: sees groups, members, posts. */
    var approved = false
    /** Church admin: approves members, manages causes, restricted and start groups, edits the HOME group. */
    var admin = false
    /** Given the church's UGC reporting: an approved member then sees the report options of posts, comments and members. */
    var canReportUGC = false
    var firstName: String? = null
    var lastName: String? = null
    var phoneNumber: String? = null
    var mobilePhoneNumber: String? = null
    var address: JsonObject? = null
    var birthday: String? = null
    var functions: List<String> = emptyList()
    var about: String? = null
    var image: Media? = null
    var isEmailAddressHidden = false
    var mfaEnabled = false
    var mfaPhoneNumber: String? = null
    var pendingMfaPhoneNumber: String? = null
    var pendingMfaCode: Code? = null
    /** Notification settings: enabledGroupIds = the user's groups less these. */
    val disabledNotificationGroupIds = mutableSetOf<String>()
    var isRegisteredUsersEnabled = true
    var isGroupMemberAccessRequestsEnabled = true
    val name: String get() = listOfNotNull(firstName, lastName).joinToString(" ")
}

class AccessToken(val token: String, val userId: String, var expiresAt: Long, val refreshToken: String, var revoked: Boolean = false)
class RefreshToken(val token: String, val userId: String, var revoked: Boolean = false)
class MfaSession(val session: String, val userId: String, val code: Code)

/** state: APPROVED or PENDING (an access request). */
class Membership(var state: String = "APPROVED", var isAdmin: Boolean = false)

class Group(val id: String, var type: String, var name: String, var description: String?, var isRestricted: Boolean) {
    var image: Media? = null
    val members = LinkedHashMap<String, Membership>()
    fun approved(userId: String) = members[userId]?.state == "APPROVED"
    fun isAdmin(userId: String) = members[userId]?.let { it.state == "APPROVED" && it.isAdmin } == true
}

class Post(
    val id: String, val groupId: String, val type: String, var contentType: String, val creatorId: String?,
    val sharedPostId: String?, val sharedGroupId: String?, val createdAt: Long,
) {
    var message: String? = null
    var fundraiserId: String? = null
    var images: List<Media> = emptyList()
    var videos: List<Media> = emptyList()
    var pdfs: List<Media> = emptyList()
    var linkPreviews: List<Any?> = emptyList()
    var updatedAt: Long = createdAt
}

class Comment(val id: String, val postId: String, val creatorId: String, var message: String, val createdAt: Long) {
    var updatedAt = createdAt
}

/** A "post placed in group" notification of one user; read state drives the unread counts. */
class Notification(val id: String, val userId: String, val type: String, val groupId: String, val postId: String, var read: Boolean = false)

class Event(val id: String, val groupId: String, val creatorId: String) {
    var title = ""
    var start = 0L
    var end = 0L
    var isAllDay = false
    var description: String? = null
    var location: String? = null
    var pdfs: List<Media> = emptyList()
}

class Charity(val id: Int, var name: String, var description: String, var isActive: Boolean = true)

class Fundraiser(val id: String, var name: String, var description: String) {
    var images: List<Media> = emptyList()
    var videos: List<Media> = emptyList()
    var pdfs: List<Media> = emptyList()
    var linkPreviews: List<Any?> = emptyList()
    var paymentMethods: MutableList<String> = mutableListOf("IDEAL", "DIRECT_DEBIT")
    var stopped = false
    /** Direct-debit terms; null = open-ended. */
    var directDebitTerms: Int? = null
    val createdAt = now()
}

/**
 * An iDEAL payment. kind: TOPUP (wallet) or FUNDRAISER_IDEAL. status: OPEN, SUCCEEDED, FAILED,
 * CANCELLED or EXPIRED. No route of the stand-in ever makes it SUCCEEDED: only test code, by
 * setting [status] here. A SUCCEEDED TOPUP counts in the wallet balance.
 */
class Transaction(val id: Int, val userId: String, val kind: String, val amount: Double, val bic: String, val fundraiserId: String?) {
    var status = "OPEN"
    val createdAt = now()
}

class Donation(val userId: String, val charityId: Int, val amount: Double, val at: Long = now())
class DirectDebitPledge(val userId: String, val fundraiserId: String, val amount: Double, val iban: String, val at: Long = now())
class Feed(val id: String, var name: String, var description: String?, var image: Media?)
class StoredFile(val bytes: ByteArray, val contentType: String, val name: String, val width: Int, val height: Int)
class UgcReport(val reporterId: String, val reason: String, val postId: String?, val userId: String?, val at: Long = now())

class State {
    // ---- settings a test may change ----
    /** Lifetime of a new access token, in seconds (sent as expiresIn). */
    var accessTokenSeconds = 3600
    var signUpCodeMinutes = 24 * 60
    var forgotPasswordCodeMinutes = 60
    var mfaCodeMinutes = 10
    var maxCodeAttempts = 5
    var currentAppVersion = "2.6.0"
    var minimumAppVersion = "2.6.0"
    var minimumOSVersion = "5"
    var playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.churchapp"
    /** The app's giving deep-link base; QR codes point at "$givingUrl/org.example.churchapp". */
    var givingUrl = "https://give.parishapp.example"
    /** Where the stand-in's payment page sends the browser back on cancel (the MoneyTransfer deep link); null = stay on the page. */
    var idealReturnUrl: String? = null
    /** Base of the forgot-password link in the "mail" (the ChoosePassword deep link); null = only the code. */
    var passwordResetLinkBase: String? = null
    var transactionCosts = 0.29
    var maxAmount = 7500.0
    var eventsPageSize = 50
    /** Log every request line to stdout. */
    var verbose = false
    /** Set by the server at start. */
    var baseUrl = ""

    // ---- accounts and sessions ----
    val accounts = LinkedHashMap<String, Account>()
    val accessTokens = HashMap<String, AccessToken>()
    val refreshTokens = HashMap<String, RefreshToken>()
    val mfaSessions = HashMap<String, MfaSession>()
    /** email (lower case) → forgot-password code. */
    val forgotPasswordCodes = HashMap<String, Code>()
    /** Emails (lower case) of known church members: isKnownChurchMember, approved on confirmation. */
    val knownMemberEmails = mutableSetOf<String>()
    /** email (lower case) → kind (signUp, forgotPassword, mfa) → the latest code "sent". */
    val sentCodes = HashMap<String, MutableMap<String, String>>()

    // ---- groups and content ----
    val groups = LinkedHashMap<String, Group>()
    val posts = LinkedHashMap<String, Post>()
    val comments = LinkedHashMap<String, Comment>()
    val notifications = LinkedHashMap<String, Notification>()
    val events = LinkedHashMap<String, Event>()
    val feeds = LinkedHashMap<String, Feed>()
    /** userId → deviceId → push token. */
    val deviceTokens = HashMap<String, MutableMap<String, String>>()
    /** Push messages that would have been sent: {userId, type, payload}. */
    val pushes = mutableListOf<Map<String, Any?>>()
    val deviceStatistics = LinkedHashMap<String, JsonObject>()
    val ugcReports = mutableListOf<UgcReport>()
    val files = LinkedHashMap<String, StoredFile>()

    // ---- giving ----
    val charities = LinkedHashMap<Int, Charity>()
    val fundraisers = LinkedHashMap<String, Fundraiser>()
    val transactions = LinkedHashMap<Int, Transaction>()
    val donations = mutableListOf<Donation>()
    val directDebitPledges = mutableListOf<DirectDebitPledge>()
    /** userId → balance credited by test code (added to the succeeded top-ups). */
    val balanceCredits = HashMap<String, Double>()
    val banks = listOf(
        "ABN AMRO" to "ABNANL2A", "ING" to "INGBNL2A", "Rabobank" to "RABONL2U", "ASN Bank" to "ASNBNL21",
        "bunq" to "BUNQNL2A", "Knab" to "KNABNL2H", "RegioBank" to "RBRBNL21", "SNS" to "SNSBNL2A",
        "Triodos Bank" to "TRIONL2U", "Van Lanschot" to "FVLBNL22",
    )
    var nextCharityId = 1
    var nextTransactionId = 1
    var lastPostMillis = 0L

    val homeGroup: Group
    val churchQrKey = "church-qr.png"

    init {
        homeGroup = Group(newId(), "HOME", "GKV Voorburg (Franse Kerk)", null, false).also { groups[it.id] = it }
        charities[nextCharityId] = Charity(nextCharityId++, "DEFAULT_CHARITY", "")
        files[churchQrKey] = placeholderPng()
    }

    fun account(userId: String?): Account? = userId?.let { accounts[it] }
    fun accountByEmail(email: String?): Account? = accounts.values.firstOrNull { it.emailAddress.equals(email?.trim(), true) }

    fun balance(userId: String): Double =
        (balanceCredits[userId] ?: 0.0) +
            transactions.values.filter { it.userId == userId && it.kind == "TOPUP" && it.status == "SUCCEEDED" }.sumOf { it.amount } -
            donations.filter { it.userId == userId }.sumOf { it.amount }

    fun log(message: String) = println("[backend] $message")

    /** Records and logs a push message (nothing is sent). */
    fun push(userId: String, type: String, payload: Any?) {
        val devices = deviceTokens[userId]?.size ?: 0
        pushes += mapOf("userId" to userId, "type" to type, "payload" to payload)
        log("push $type to user $userId ($devices device(s)): ${Json.write(payload)}")
    }

    fun rememberCode(email: String, kind: String, code: String) {
        sentCodes.getOrPut(email.lowercase()) { mutableMapOf() }[kind] = code
    }

    /** Drops an account with its memberships, tokens, device tokens and notifications; content stays as "deleted user". */
    fun dropAccount(userId: String) {
        accounts.remove(userId)
        groups.values.forEach { it.members.remove(userId) }
        accessTokens.values.removeAll { it.userId == userId }
        refreshTokens.values.removeAll { it.userId == userId }
        mfaSessions.values.removeAll { it.userId == userId }
        deviceTokens.remove(userId)
        notifications.values.removeAll { it.userId == userId }
    }
}

private val random = SecureRandom()

fun now(): Long = System.currentTimeMillis()

fun newId(): String = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

fun newCode(minutes: Int): Code = Code("%06d".format(random.nextInt(1_000_000)), now() + minutes * 60_000L)

fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes)): String {
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    val enc = Base64.getEncoder()
    return enc.encodeToString(salt) + ":" + enc.encodeToString(hash)
}

fun checkPassword(password: String, stored: String): Boolean {
    val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
    return java.security.MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), stored.toByteArray())
}

/** The app's rule: at least 6 characters, a letter and a digit, no whitespace. */
fun isValidPassword(p: String) = p.length >= 6 && p.any { it.isLetter() } && p.any { it.isDigit() } && p.none { it.isWhitespace() }

/** Checks a code; wrong, expired and too many attempts give the app's codes. */
fun State.checkCode(code: Code?, given: String?, expiredCode: Int = Codes.EXPIRED_CONFIRMATION_CODE) {
    if (code == null) fail(400, expiredCode)
    if (now() > code.expiresAt) fail(400, expiredCode)
    if (code.attempts >= maxCodeAttempts) fail(400, Codes.ATTEMPT_LIMIT_EXCEEDED)
    if (given?.trim() != code.code) {
        code.attempts++
        fail(400, Codes.INVALID_CONFIRMATION_CODE)
    }
}
