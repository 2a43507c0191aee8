/*
 * Defines the contract between the profile editing screen and whatever drives it. The screen reads
 * the user, function entries, limits and validity flags from its DataSource, and reports every
 * edit, pick and button press through its Delegate. On leaving, navigateBack may hand back the
 * collected changes and a chosen picture. Function pairs an id with mutable text, and the
 * extension properties treat text of only whitespace as empty.
 */
package app.quanonex.church.user.editprofile

import android.net.Uri

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User

import com.bumptech.glide.load.model.GlideUrl

import org.joda.time.LocalDate

interface EditProfileView : DonkeyView {

    val parameters: EditProfileParameters?

    var dataSource: DataSource
    /**
     * The screen queries this for its content and for whether each required field, and the form as
     * a whole, is currently acceptable.
     */
    interface DataSource {
        fun user(): User?
        fun functions(): List<Function>
        fun maxLengthAboutText(): Int
        fun hasValidFirstName(): Boolean
        fun hasValidLastName(): Boolean
        fun hasValidAddress(): Boolean
        fun canFinish(): Boolean
        fun profilePicture(): Uri?
        fun fileUrl(key: String?): GlideUrl?
    }

    var delegate: Delegate
    interface Delegate {
        fun onBackButtonClicked()
        fun onChangeProfilePictureButtonClicked()
        fun onPictureChosenAndCropped(image: LocalImage, uri: Uri)
        fun onAboutChanged(about: String)
        fun onBirthdayPicked(startDate: LocalDate?)
        fun onPhoneNumberChanged(phoneNumber: String)
        fun onMobilePhoneNumberChanged(phoneNumber: String)
        fun onStreetNameChanged(streetName: String)
        fun onZipCodeChanged(zipCode: String)
        fun onCityChanged(city: String)
        fun onFirstNameChanged(firstName: String)
        fun onLastNameChanged(lastName: String)
        fun onIsEmailAddressHiddenSettingChanged(isEmailAddressHidden: Boolean)
        fun onFunctionDeleted(index: Int)
        fun onFunctionTextChanged(index: Int, newText: String)
        fun onFinishButtonClicked()
    }

    /**
     * All arguments default to null, so a plain back navigation carries no changes and no picture.
     */
    fun navigateBack(properties: UpdateUserProperties? = null, image: LocalImage? = null, uri: Uri? = null)

    data class Function(val id: Int, var value: String)

}

/**
 * True for empty text and for text of only whitespace, such as "  ".
 */
val EditProfileView.Function.isEmpty: Boolean
    get() = value.isBlank()

val EditProfileView.Function.isNotEmpty: Boolean
    get() = !isEmpty
