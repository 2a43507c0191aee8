// A stand-in for the app's backend, for tests and tries on this machine.
// This file: bearer auth, the session routes (sign-up, sign-in, MFA, tokens, passwords), users and app info.
package stubs.backend

private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$""")

/** The caller behind `Authorization: Bearer <token>`; [allowExpired] for sign-out. */
fun State.auth(req: Req, allowExpired: Boolean = false): Account {
    val header = req.header("Authorization") ?: fail(400, Codes.AUTHORIZATION_HEADER_REQUIRED)
    if (!header.startsWith("Bearer ", true) || header.length <= 7) fail(401, Codes.INVALID_AUTHORIZATION_HEADER)
    val token = accessTokens[header.substring(7).trim()]
    if (token == null || token.revoked) fail(401, Codes.ACCESS_TOKEN_REVOKED)
    if (!allowExpired && now() >= token.expiresAt) fail(401, Codes.ACCESS_TOKEN_EXPIRED)
    return accounts[token.userId] ?: fail(404, Codes.SIGNED_IN_USER_NOT_FOUND)
}

/** An approved church member (groups, posts, events, members). */
fun State.member(req: Req): Account = auth(req).also { if (!it.approved) denied() }

fun profileJson(a: Account, hideEmail: Boolean = false): MutableMap<String, Any?> = linkedMapOf(
    "_id" to a.id,
    "emailAddress" to if (hideEmail && a.isEmailAddressHidden) "" else a.emailAddress,
    "firstName" to a.firstName, "lastName" to a.lastName,
    "phoneNumber" to a.phoneNumber, "mobilePhoneNumber" to a.mobilePhoneNumber,
    "address" to a.address, "birthday" to a.birthday, "functions" to a.functions,
    "about" to a.about, "image" to a.image, "isEmailAddressHidden" to a.isEmailAddressHidden,
)

fun signedInUserJson(a: Account): MutableMap<String, Any?> = profileJson(a).apply {
    put("type", "SIGNED_IN_USER")
    put("canSeeGroups", a.approved)
    put("canSeeChurchMembers", a.approved)
    put("canSeeNotificationSettings", true)
    put("canApproveOrDenyChurchMembers", a.approved && a.admin)
    put("canCreateOrUpdateCauses", a.approved && a.admin)
    put("canCreateEventsForHomeGroup", a.approved && a.admin)
    put("canCreateOrEditRestrictedGroups", a.approved && a.admin)
    put("canCreateOrEditStartGroups", a.approved && a.admin)
    put("canDeleteAccount", true)
    put("canReportUGC", a.approved && a.canReportUGC)
    put("canSeeMFASettings", a.approved)
    put("isMFAEnabled", a.mfaEnabled)
    put("mfaPhoneNumber", a.pendingMfaPhoneNumber ?: a.mfaPhoneNumber)
}

fun churchMemberJson(a: Account, viewer: Account): MutableMap<String, Any?> =
    profileJson(a, hideEmail = viewer.id != a.id && !viewer.admin).apply {
        put("type", "CHURCH_MEMBER")
        put("isApproved", a.approved)
        put("canEditOrDeleteUser", viewer.admin && viewer.id != a.id)
    }

fun State.approve(a: Account) {
    if (a.approved) return
    a.approved = true
    homeGroup.members.getOrPut(a.id) { Membership() }.state = "APPROVED"
    push(a.id, "USER_APPROVED", null)
}

private fun State.issueTokens(a: Account): Map<String, Any?> {
    val refresh = RefreshToken(newToken(), a.id).also { refreshTokens[it.token] = it }
    val access = AccessToken(newToken(), a.id, now() + accessTokenSeconds * 1000L, refresh.token).also { accessTokens[it.token] = it }
    return linkedMapOf(
        "accessToken" to access.token, "refreshToken" to refresh.token, "expiresIn" to accessTokenSeconds,
        "tokenType" to "Bearer", "user" to signedInUserJson(a),
    )
}

private fun State.sendSignUpCode(a: Account) {
    val code = newCode(signUpCodeMinutes).also { a.signUpCode = it }
    rememberCode(a.emailAddress, "signUp", code.code)
    // The confirmation mail is only written to the log in this stub, together with a link to this
    // server's /dev/confirm route; a real backend mails the code to the address instead.
    log("mail to ${a.emailAddress}: confirm your account with code ${code.code} or open " +
        "$baseUrl/dev/confirm?emailAddress=${java.net.URLEncoder.encode(a.emailAddress, "UTF-8")}&code=${code.code}")
}

private fun State.sendSms(a: Account, phone: String?, code: Code) {
    rememberCode(a.emailAddress, "mfa", code.code)
    // The SMS is only written to the log in this stub, and the code goes to no phone.
    log("SMS to +$phone for ${a.emailAddress}: your code is ${code.code}")
}

/** Confirms a sign-up by its code (the mail link); known members are approved at once. */
fun State.confirmSignUp(email: String?, code: String?) {
    val a = accountByEmail(email) ?: notFound(Codes.USER_NOT_FOUND)
    if (a.confirmed) return
    checkCode(a.signUpCode, code)
    a.confirmed = true
    a.signUpCode = null
    if (a.emailAddress.lowercase() in knownMemberEmails) approve(a)
    log("account ${a.emailAddress} confirmed")
}

private fun State.revokeSession(token: AccessToken) {
    refreshTokens[token.refreshToken]?.revoked = true
    accessTokens.values.filter { it.refreshToken == token.refreshToken }.forEach { it.revoked = true }
}

private fun State.revokeAll(userId: String) {
    accessTokens.values.filter { it.userId == userId }.forEach { it.revoked = true }
    refreshTokens.values.filter { it.userId == userId }.forEach { it.revoked = true }
}

fun Router.sessionRoutes(s: State) {
    post("/api/v1/session/checkemailaddress") { r ->
        val email = r.json().str("emailAddress").orEmpty().trim()
        val a = s.accountByEmail(email)
        mapOf(
            "isKnownChurchMember" to (email.lowercase() in s.knownMemberEmails || a?.approved == true),
            "isAlreadyRegistered" to (a != null), "isConfirmed" to (a?.confirmed == true),
            "isValidHostname" to EMAIL.matches(email),
        )
    }
    post("/api/v1/session/signup") { r ->
        val b = r.json()
        val email = b.reqStr("emailAddress").trim()
        val password = b.reqStr("password")
        if (!EMAIL.matches(email) || !isValidPassword(password)) bad()
        val existing = s.accountByEmail(email)
        if (existing?.confirmed == true) bad()
        val a = existing ?: Account(newId(), email, "").also { s.accounts[it.id] = it }
        a.passwordHash = hashPassword(password)
        a.applicationId = b.str("applicationId")
        a.language = b.str("language")
        s.sendSignUpCode(a)
        Unit
    }
    post("/api/v1/session/signup/resendconfirmationcode") { r ->
        s.accountByEmail(r.json().reqStr("emailAddress"))?.takeIf { !it.confirmed }?.let { s.sendSignUpCode(it) }
        Unit
    }
    post("/api/v1/session/signin") { r ->
        val b = r.json()
        val a = s.accountByEmail(b.reqStr("emailAddress"))
        if (a == null || !checkPassword(b.reqStr("password"), a.passwordHash)) fail(401, Codes.INVALID_USERNAME_OR_PASSWORD)
        if (!a.confirmed) fail(401, Codes.NOT_AUTHORIZED)
        if (a.mfaEnabled) {
            val session = MfaSession(newToken(), a.id, newCode(s.mfaCodeMinutes)).also { s.mfaSessions[it.session] = it }
            s.sendSms(a, a.mfaPhoneNumber, session.code)
            mapOf("mfaSession" to session.session, "mfaPhoneNumber" to a.mfaPhoneNumber)
        } else s.issueTokens(a)
    }
    post("/api/v1/session/signin/confirm") { r ->
        val b = r.json()
        val session = s.mfaSessions[b.reqStr("session")] ?: fail(400, Codes.INVALID_MFA_SESSION)
        val a = s.accounts[session.userId]?.takeIf { it.emailAddress.equals(b.str("emailAddress"), true) }
            ?: fail(400, Codes.INVALID_MFA_SESSION)
        try {
            s.checkCode(session.code, b.str("confirmationCode"))
        } catch (e: ApiError) {
            if (e.code != Codes.INVALID_CONFIRMATION_CODE) s.mfaSessions.remove(session.session)
            throw e
        }
        s.mfaSessions.remove(session.session)
        s.issueTokens(a)
    }
    post("/api/v1/session/accesstoken") { r ->
        val refresh = s.refreshTokens[r.json().reqStr("refreshToken")] ?: fail(401, Codes.INVALID_REFRESH_TOKEN)
        if (refresh.revoked) fail(401, Codes.REFRESH_TOKEN_REVOKED)
        if (s.accounts[refresh.userId] == null) fail(401, Codes.INVALID_REFRESH_TOKEN)
        val access = AccessToken(newToken(), refresh.userId, now() + s.accessTokenSeconds * 1000L, refresh.token)
        s.accessTokens[access.token] = access
        mapOf("accessToken" to access.token, "expiresIn" to s.accessTokenSeconds, "tokenType" to "Bearer")
    }
    post("/api/v1/session/forgotpassword") { r ->
        val a = s.accountByEmail(r.json().reqStr("emailAddress"))
        if (a != null) {
            val code = newCode(s.forgotPasswordCodeMinutes).also { s.forgotPasswordCodes[a.emailAddress.lowercase()] = it }
            s.rememberCode(a.emailAddress, "forgotPassword", code.code)
            val link = s.passwordResetLinkBase?.let {
                " or open $it?confirmationCode=${code.code}&emailAddress=${java.net.URLEncoder.encode(a.emailAddress, "UTF-8")}"
            }.orEmpty()
            // As with the sign-up code, the password-reset mail is only written to the log in this
            // stub and is not delivered to the address.
            s.log("mail to ${a.emailAddress}: reset your password with code ${code.code}$link")
        }
        Unit
    }
    post("/api/v1/session/forgotpassword/confirm") { r ->
        val b = r.json()
        val a = s.accountByEmail(b.reqStr("emailAddress")) ?: fail(400, Codes.EXPIRED_CONFIRMATION_CODE)
        val password = b.reqStr("password")
        if (!isValidPassword(password)) bad()
        val key = a.emailAddress.lowercase()
        s.checkCode(s.forgotPasswordCodes[key], b.str("confirmationCode"))
        s.forgotPasswordCodes.remove(key)
        a.passwordHash = hashPassword(password)
        if (!a.confirmed) { a.confirmed = true; a.signUpCode = null }
        s.revokeAll(a.id)
        Unit
    }
    post("/api/v1/session/signout") { r ->
        val header = r.header("Authorization")?.substringAfter(' ')?.trim()
        s.auth(r, allowExpired = true)
        s.accessTokens[header]?.let { s.revokeSession(it) }
        Unit
    }
    post("/api/v1/session/changepassword") { r ->
        val a = s.auth(r)
        val b = r.json()
        if (!checkPassword(b.reqStr("currentPassword"), a.passwordHash)) fail(401, Codes.INVALID_USERNAME_OR_PASSWORD)
        val password = b.reqStr("newPassword")
        if (!isValidPassword(password)) bad()
        a.passwordHash = hashPassword(password)
        Unit
    }
    delete("/api/v1/session/account") { r ->
        val a = s.auth(r)
        s.dropAccount(a.id)
        s.log("account ${a.emailAddress} deleted")
        Unit
    }
    get("/api/v1/appinfo/android") {
        mapOf(
            "currentAppVersion" to s.currentAppVersion, "minimumAppVersion" to s.minimumAppVersion,
            "minimumOSVersion" to s.minimumOSVersion, "playStoreUrl" to s.playStoreUrl,
        )
    }
}

fun Router.userRoutes(s: State) {
    get("/api/v1/users/{userId}") { r ->
        val me = s.auth(r)
        if (r.param("userId") == me.id) return@get signedInUserJson(me).apply { put("isApproved", me.approved) }
        if (!me.approved) denied()
        val other = s.accounts[r.param("userId")]?.takeIf { it.confirmed } ?: notFound(Codes.USER_NOT_FOUND)
        churchMemberJson(other, me)
    }
    get("/api/v1/users") { r ->
        val me = s.member(r)
        s.accounts.values.filter { it.confirmed && (it.approved || me.admin) }
            .sortedWith(compareBy({ it.firstName.orEmpty().lowercase() }, { it.lastName.orEmpty().lowercase() }, { it.emailAddress }))
            .map { churchMemberJson(it, me) }
    }
    put("/api/v1/users/{userId}") { r ->
        val target = s.editableUser(r)
        val b = r.json()
        // A new member's first profile (the names the admins' push shows): the registration admins approve.
        val registered = !target.approved && target.firstName == null
        target.firstName = b.reqStr("firstName")
        target.lastName = b.reqStr("lastName")
        if (registered) s.accounts.values.filter { it.admin && it.approved && it.isRegisteredUsersEnabled }.forEach {
            s.push(it.id, "USER_REGISTERED", mapOf("_id" to target.id, "firstName" to target.firstName, "lastName" to target.lastName))
        }
        target.phoneNumber = b.str("phoneNumber")
        target.mobilePhoneNumber = b.str("mobilePhoneNumber")
        target.address = b["address"]?.asObject()?.let { ad -> listOf("street", "zipCode", "city").associateWith { ad.str(it) } }
        target.birthday = b.str("birthday")?.also { if (parseIso(it) == null) bad() }
        target.functions = b.strList("functions") ?: emptyList()
        target.about = b.str("about")
        target.isEmailAddressHidden = b.bool("isEmailAddressHidden") ?: false
        signedInUserJson(target)
    }
    put("/api/v1/users/{userId}/image") { r ->
        val target = s.editableUser(r)
        s.imageFromParts(r.multipart()).also { target.image = it }
    }
    put("/api/v1/users/{userId}/approve") { r ->
        s.approver(r)
        s.approve(s.accounts[r.param("userId")] ?: notFound(Codes.USER_NOT_FOUND))
        Unit
    }
    put("/api/v1/users/{userId}/deny") { r ->
        s.approver(r)
        val a = s.accounts[r.param("userId")]?.takeIf { !it.approved } ?: notFound(Codes.USER_NOT_FOUND)
        s.dropAccount(a.id)
        Unit
    }
    delete("/api/v1/users/{userId}") { r ->
        val me = s.approver(r)
        val a = s.accounts[r.param("userId")] ?: notFound(Codes.USER_NOT_FOUND)
        if (a.id == me.id) denied()
        s.dropAccount(a.id)
        Unit
    }
    put("/api/v1/users/{userId}/mfasettings") { r ->
        val me = s.auth(r)
        if (r.param("userId") != me.id) denied()
        val b = r.json()
        if (b.bool("isEnabled") == true) {
            val phone = b.reqStr("phoneNumber").filter { !it.isWhitespace() }.removePrefix("+")
            if (phone.length < 8 || phone.any { !it.isDigit() }) bad()
            if (me.mfaEnabled && me.mfaPhoneNumber == phone) fail(400, Codes.PHONE_NUMBER_ALREADY_VERIFIED)
            me.pendingMfaPhoneNumber = phone
            me.pendingMfaCode = newCode(s.mfaCodeMinutes).also { s.sendSms(me, phone, it) }
        } else {
            me.mfaEnabled = false
            me.mfaPhoneNumber = null
            me.pendingMfaPhoneNumber = null
            me.pendingMfaCode = null
        }
        signedInUserJson(me)
    }
    post("/api/v1/users/mfasettings/resendconfirmationcode") { r ->
        val me = s.auth(r)
        val phone = me.pendingMfaPhoneNumber ?: fail(400, Codes.INVALID_MFA_SESSION)
        me.pendingMfaCode = newCode(s.mfaCodeMinutes).also { s.sendSms(me, phone, it) }
        Unit
    }
    post("/api/v1/users/mfasettings/confirm") { r ->
        val me = s.auth(r)
        if (me.pendingMfaPhoneNumber == null) fail(400, Codes.INVALID_MFA_SESSION)
        s.checkCode(me.pendingMfaCode, r.json().str("confirmationCode"))
        me.mfaEnabled = true
        me.mfaPhoneNumber = me.pendingMfaPhoneNumber
        me.pendingMfaPhoneNumber = null
        me.pendingMfaCode = null
        signedInUserJson(me)
    }
}

private fun State.approver(r: Req): Account = member(r).also { if (!it.admin) denied() }

/** The user of the path, when the caller is that user or a church admin. */
private fun State.editableUser(r: Req): Account {
    val me = auth(r)
    val id = r.param("userId")
    if (id == me.id) return me
    if (!me.approved || !me.admin) denied()
    return accounts[id] ?: notFound(Codes.USER_NOT_FOUND)
}
