/*
 * Backs a profile-creation screen as the view's data source and delegate, and holds the typed
 * names, the chosen image and its cropped copy. When the view is created, the controller either
 * loads the signed-in user's names, signs in, sends the user to password entry or sends them to
 * the welcome page. Finishing runs on the IO dispatcher: a lock guards the check of canFinish and
 * the raising of isUpdatingUser, then the photo becomes full-size and thumbnail files, and the
 * user update and image upload run concurrently. The main page opens only after both requests
 * complete. Form fields go into the view's bundle on save and come back from it on restore.
 */
package app.quanonex.church.signin.createprofile

import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.toUpdateUserProperties
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.signin.enterpassword.EnterPasswordController
import app.quanonex.church.welcome.WelcomeController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.reflect.KClass

class CreateProfileController(private val view: CreateProfileView,
                              val signedInUserRepository: SignedInUserRepository,
                              private val sessionRepository: SessionRepository) : DonkeyController(view, sessionRepository), CreateProfileView.DataSource, CreateProfileView.Delegate {
    /**
     * Each of these five fields calls view.notifyDataChanged() on every assignment, even when the
     * value is unchanged, so the view re-reads them through the DataSource methods. Their
     * initializers write the backing field directly, so building the controller sends no
     * notification.
     */
    private var croppedImage: Uri? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var firstName: String? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    /**
     * Stays true while signIn runs and keeps canFinish false, so Finish cannot start before
     * sign-in settles.
     */
    private var isSigningIn: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    /**
     * Raised under the controller's lock in updateUserAndNavigateToMainPageIfPossible, so a second
     * Finish is refused while an update is running.
     */
    private var isUpdatingUser: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var lastName: String? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * Has no notifying setter; onPictureChosenAndCropped and onViewRestore both assign it before
     * croppedImage, whose setter then redraws the view with both values in place.
     */
    private var localImage: LocalImage? = null

    // PRIVATE

    private val canFinish: Boolean
        get() = !isSigningIn && !isUpdatingUser && firstName.isNotNullOrBlank() && lastName.isNotNullOrBlank() && croppedImage != null && localImage != null && user != null

    /**
     * Read from the repository on every access, so it reflects a sign-in completed later by
     * signIn.
     */
    private val user: SignedInUser?
        get() = signedInUserRepository.signedInUser

    private fun navigateToChooseMediaPage() {
        val parameters = ChooseMediaParameters(false, true, true)
        view.navigateToChooseMediaPage(parameters)
    }

    /**
     * The callback casts the next controller to EnterPasswordController and hands it the session's
     * email address; a controller of another type makes the cast throw.
     */
    private fun navigateToEnterPasswordPage() =
            view.navigateToEnterPasswordPage { controller -> (controller as EnterPasswordController).emailAddress = sessionRepository.emailAddress }

    private fun navigateToWelcomePage() =
            view.navigateToWelcomePage { controller -> (controller as WelcomeController).hasConfirmedAccount = true }

    /**
     * Repository names win over typed ones, and a null user or null name keeps the current value;
     * for example, a stored first name "Ann" replaces a typed "Bo". Both assignments notify the
     * view.
     */
    private fun setFirstNameAndLastName() {
        firstName = user?.firstName ?: firstName
        lastName = user?.lastName ?: lastName
    }

    /**
     * isSigningIn is reset after the try/catch, so a failed sign-in is reported through
     * onErrorOccurred and still clears the flag.
     */
    private fun signIn() = launchWithSupervisorScope {
        isSigningIn = true
        try {
            sessionRepository.signInAfterEmailAddressConfirmation()
            setFirstNameAndLastName()
        }
        catch (e: Exception) {
            onErrorOccurred(DonkeyError(e))
        }
        isSigningIn = false
    }

    /**
     * Runs on Dispatchers.IO, so the field setters, and with them view.notifyDataChanged, are
     * called from that thread here.
     */
    private fun updateUserAndNavigateToMainPageIfPossible() = launchWithSupervisorScope(Dispatchers.IO) {
        // The check and the raising of isUpdatingUser happen in one synchronized block, so of two
        // concurrent calls only the first sees canFinish true; the second then finds
        // isUpdatingUser set.
        val canStart = synchronized(this@CreateProfileController) { canFinish.also { if (it) isUpdatingUser = true } }
        if (canStart) {
            // canFinish proved croppedImage and localImage non-null, which these !! rely on.
            updateUser(localImage!!, croppedImage!!)
            // Failures of the two requests are caught inside updateUser, so this reset also runs
            // after a failed update.
            synchronized(this@CreateProfileController) { isUpdatingUser = false }
        }
    }

    /**
     * The names are read here, when the files are ready, not when canFinish was checked; the !! on
     * user and the names rely on that earlier check.
     */
    private suspend fun updateUser(localImage: LocalImage, croppedImage: Uri) =
            photoToFullSizeAndThumbnailFile(localImage, croppedImage) { files ->
                val updateUserProperties = user!!.copy(firstName = firstName!!, lastName = lastName!!).toUpdateUserProperties()
                // Both requests run in parallel in the controller's scope
                val updateUserDeferred = async { signedInUserRepository.updateUser(updateUserProperties) }
                val updateImageDeferred = async { signedInUserRepository.updateUserImage(localImage, files.fullSize, files.thumbnail) }
                // Both requests are already running before either await starts.
                try {
                    // If the user update fails, its error is reported and the image request is not
                    // awaited.
                    updateUserDeferred.await()
                    updateImageDeferred.await()
                    // Runs only after both awaits return normally.
                    view.navigateToMainPage()
                }
                catch (e: Exception) {
                    // Wraps the exception for DonkeyController's error handling; no navigation
                    // follows.
                    onErrorOccurred(DonkeyError(e))
                }
            }

    // CreateProfileView.DataSource

    override fun canFinish(): Boolean = canFinish

    /**
     * A null name reaches the view as empty text.
     */
    override fun firstName(): String = firstName.orEmpty()

    override fun isSigningIn(): Boolean = isSigningIn

    override fun isUpdatingUser(): Boolean = isUpdatingUser

    override fun lastName(): String = lastName.orEmpty()

    /**
     * The preview shows the cropped URI, not the chosen image.
     */
    override fun profilePicture(): Uri? = croppedImage

    // CreateProfileView.Delegate

    override fun onBackButtonClicked() {}

    override fun onChooseProfilePictureButtonClicked() = navigateToChooseMediaPage()

    /**
     * A tap while canFinish is false does nothing.
     */
    override fun onFinishButtonClicked() = updateUserAndNavigateToMainPageIfPossible()

    /**
     * Each change notifies the view through the setter, so canFinish is re-read on every
     * keystroke.
     */
    override fun onFirstNameChanged(firstName: String) {
        this.firstName = firstName
    }

    override fun onLastNameChanged(lastName: String) {
        this.lastName = lastName
    }

    /**
     * A null localImage keeps canFinish false even though a cropped picture is now shown.
     */
    override fun onPictureChosenAndCropped(localImage: LocalImage?, croppedImage: Uri) {
        this.localImage = localImage
        this.croppedImage = croppedImage
    }

    // DonkeyController

    override fun onViewCreate() {
        super.onViewCreate()

        // The first matching branch wins, so a session that is already signed in only copies the
        // user's names and never reaches canSignIn.
        when {
            sessionRepository.isSignedIn -> setFirstNameAndLastName()
            // Sign-in then fills the names from the repository through setFirstNameAndLastName.
            sessionRepository.canSignIn -> signIn()
            sessionRepository.hasEmailAddress -> navigateToEnterPasswordPage()
            else -> navigateToWelcomePage()
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        // A key missing from the bundle restores the field as null, which matches the remove() in
        // onViewSave; each restored field notifies the view through its setter.
        val bundle = savedState.bundle
        // The name is read back as the CharSequence that onViewSave stored and is cast to String.
        firstName = if (bundle.containsKey("firstName")) {
            val type: KClass<*> = String::class
            if (type == Boolean::class || type == Byte::class || type == Char::class || type == Short::class || type == Int::class || type == Long::class || type == Float::class || type == Double::class || type == CharSequence::class || type == String::class || type == Parcelable::class || type == Uri::class) {
                bundle.get("firstName") as String
            } else {
                val string = bundle.getString("firstName", null)
                if (string != null) {
                    try {
                        moshi.adapter(String::class.java).fromJson(string)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                } else null
            }
        } else null

        lastName = if (bundle.containsKey("lastName")) {
            val type: KClass<*> = String::class
            if (type == Boolean::class || type == Byte::class || type == Char::class || type == Short::class || type == Int::class || type == Long::class || type == Float::class || type == Double::class || type == CharSequence::class || type == String::class || type == Parcelable::class || type == Uri::class) {
                bundle.get("lastName") as String
            } else {
                val string = bundle.getString("lastName", null)
                if (string != null) {
                    try {
                        moshi.adapter(String::class.java).fromJson(string)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                } else null
            }
        } else null

        // LocalImage is not among the listed types, so this reads a JSON string with getString and
        // parses it with Moshi; a parse failure is printed and rethrown, which aborts the restore.
        localImage = if (bundle.containsKey("localImage")) {
            val type: KClass<*> = LocalImage::class
            if (type == Boolean::class || type == Byte::class || type == Char::class || type == Short::class || type == Int::class || type == Long::class || type == Float::class || type == Double::class || type == CharSequence::class || type == String::class || type == Parcelable::class || type == Uri::class) {
                bundle.get("localImage") as LocalImage
            } else {
                val string = bundle.getString("localImage", null)
                if (string != null) {
                    try {
                        moshi.adapter(LocalImage::class.java).fromJson(string)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                } else null
            }
        } else null

        // android.net.Uri is Parcelable, so onViewSave stores it with putParcelable, and here it
        // is read back with get and cast to Uri.
        croppedImage = if (bundle.containsKey("croppedImage")) {
            val type: KClass<*> = Uri::class
            if (type == Boolean::class || type == Byte::class || type == Char::class || type == Short::class || type == Int::class || type == Long::class || type == Float::class || type == Double::class || type == CharSequence::class || type == String::class || type == Parcelable::class || type == Uri::class) {
                bundle.get("croppedImage") as Uri
            } else {
                val string = bundle.getString("croppedImage", null)
                if (string != null) {
                    try {
                        moshi.adapter(Uri::class.java).fromJson(string)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                } else null
            }
        } else null
    }

    /**
     * Each field is written under its own key, and a null field removes that key rather than
     * storing null.
     */
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        // Copied to a local so the when branches smart-cast a stable value rather than the mutable
        // property.
        val firstName = this.firstName
        with(state.bundle) {
            when (val value: Any? = firstName) {
                null -> remove("firstName")
                is Boolean -> putBoolean("firstName", value)
                is Byte -> putByte("firstName", value)
                is Char -> putChar("firstName", value)
                is Short -> putShort("firstName", value)
                is Int -> putInt("firstName", value)
                is Long -> putLong("firstName", value)
                is Float -> putFloat("firstName", value)
                is Double -> putDouble("firstName", value)
                else -> putCharSequence("firstName", firstName)
            }
        }

        val lastName = this.lastName
        with(state.bundle) {
            when (val value: Any? = lastName) {
                null -> remove("lastName")
                is Boolean -> putBoolean("lastName", value)
                is Byte -> putByte("lastName", value)
                is Char -> putChar("lastName", value)
                is Short -> putShort("lastName", value)
                is Int -> putInt("lastName", value)
                is Long -> putLong("lastName", value)
                is Float -> putFloat("lastName", value)
                is Double -> putDouble("lastName", value)
                else -> putCharSequence("lastName", lastName)
            }
        }

        // The value is stored as a Parcelable when LocalImage implements it, and otherwise as
        // Moshi JSON under the same key.
        val localImage = this.localImage
        with(state.bundle) {
            when (val value: Any? = localImage) {
                null -> remove("localImage")
                is Boolean -> putBoolean("localImage", value)
                is Byte -> putByte("localImage", value)
                is Char -> putChar("localImage", value)
                is Short -> putShort("localImage", value)
                is Int -> putInt("localImage", value)
                is Long -> putLong("localImage", value)
                is Float -> putFloat("localImage", value)
                is Double -> putDouble("localImage", value)
                is CharSequence -> putCharSequence("localImage", value)
                is String -> putString("localImage", value)
                is Parcelable -> putParcelable("localImage", value)
                else -> putString("localImage", moshi.adapter(LocalImage::class.java).toJson(localImage))
            }
        }

        // A non-null Uri matches none of the primitive or text branches and ends in putParcelable.
        val croppedImage = this.croppedImage
        with(state.bundle) {
            when (val value: Any? = croppedImage) {
                null -> remove("croppedImage")
                is Boolean -> putBoolean("croppedImage", value)
                is Byte -> putByte("croppedImage", value)
                is Char -> putChar("croppedImage", value)
                is Short -> putShort("croppedImage", value)
                is Int -> putInt("croppedImage", value)
                is Long -> putLong("croppedImage", value)
                is Float -> putFloat("croppedImage", value)
                is Double -> putDouble("croppedImage", value)
                is CharSequence -> putCharSequence("croppedImage", value)
                is String -> putString("croppedImage", value)
                else -> putParcelable("croppedImage", croppedImage)
            }
        }
    }
}
