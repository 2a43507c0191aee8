package app.quanonex.church

import android.net.Uri
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.api.user.UserApiImpl
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.MimeType
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.api.session.SignInResponse
import app.quanonex.church.common.extension.json.toJsonObject
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Accounts on the backend stand-in, made through the app's own session API and the stand-in's
 * routes for the mail it would have sent.
 */
object TestAccounts {
    const val PASSWORD = "secret123"
    const val APPLICATION_ID = "app.quanonex.test"

    fun newEmailAddress() = "user-${UUID.randomUUID().toString().take(8)}@example.org"

    /** The latest code of that kind ("signUp", "forgotPassword", "mfa") sent to the address. */
    fun sentCode(emailAddress: String, kind: String): String? =
        dev("codes?emailAddress=$emailAddress").toJsonObject()?.get(kind) as String?

    fun dev(pathAndQuery: String) = URL("${TestSetUp.backend.baseUrl}/dev/$pathAndQuery").readText()

    /** The stand-in's account of the address, while it exists. */
    fun account(emailAddress: String) = TestSetUp.backend.state.let { state -> synchronized(state) { state.accountByEmail(emailAddress) } }

    /** The church lets the address's member report posts, comments and members (the stand-in's flag); returns the address. */
    fun mayReport(emailAddress: String) = emailAddress.also { synchronized(TestSetUp.backend.state) { account(it)!!.canReportUGC = true } }

    /** The stand-in's id of the address's account. */
    fun id(emailAddress: String) = account(emailAddress)!!.id

    /**
     * A confirmed account, approved (and made church admin) as asked; returns its address. An
     * approved member has created the profile (name and photo), as the app asks before the main page.
     */
    fun registered(
        emailAddress: String = newEmailAddress(),
        approved: Boolean = true,
        admin: Boolean = false
    ): String = runBlocking {
        val sessionApi = SessionApiImpl(TestSetUp.backend.baseUrl)
        sessionApi.signUp(emailAddress, PASSWORD, APPLICATION_ID, Locale.ENGLISH)
        dev("confirm?emailAddress=$emailAddress&code=${sentCode(emailAddress, "signUp")}")
        if (approved) {
            dev("approve?emailAddress=$emailAddress&admin=$admin")
            val session = sessionApi.signIn(emailAddress, PASSWORD, APPLICATION_ID)
            val users = UserApiImpl(TestSetUp.backend.baseUrl).apply { setAccessToken(session.accessToken) }
            users.updateUser(session.user!!._id, UpdateUserProperties("Test", "Member"))
            val photo = File.createTempFile("photo", ".png")
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo)
            users.updateImage(session.user!!._id, LocalImage("Camera", photo.name, MimeType.PNG, Uri.fromFile(photo), 0), photo, photo)
        }
        emailAddress
    }

    /** A confirmed account, approved (and made church admin) as asked, signed in. */
    fun signedIn(
        emailAddress: String = newEmailAddress(),
        approved: Boolean = true,
        admin: Boolean = false
    ): SignInResponse = runBlocking {
        SessionApiImpl(TestSetUp.backend.baseUrl)
            .signIn(registered(emailAddress, approved, admin), PASSWORD, APPLICATION_ID)
    }
}
