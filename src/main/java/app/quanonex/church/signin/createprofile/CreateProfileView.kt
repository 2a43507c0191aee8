/*
 * Defines the contract between the create-profile screen and the code that drives it. The screen
 * pulls names, picture, the finish permission and the progress flags through `DataSource`, and
 * reports user input through `Delegate`. The driving code then calls one of the navigation
 * methods, passing a handler that prepares the next screen's controller.
 */
package app.quanonex.church.signin.createprofile

import android.net.Uri
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.LocalImage

interface CreateProfileView : DonkeyView {

    interface DataSource {
        fun canFinish(): Boolean;
        fun firstName(): String;
        fun isSigningIn(): Boolean;
        fun isUpdatingUser(): Boolean;
        fun lastName(): String;
        /**
         * Null means no picture has been chosen; the screen uses this to choose between the
         * placeholder text and the image.
         */
        fun profilePicture(): Uri?;
    }

    interface Delegate {
        fun onBackButtonClicked();
        fun onChooseProfilePictureButtonClicked();
        fun onFinishButtonClicked();
        fun onFirstNameChanged(firstName: String);
        fun onLastNameChanged(lastName: String);
        fun onPictureChosenAndCropped(localImage: LocalImage?, croppedImage: Uri);
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateToEnterPasswordPage(controllerPreparationHandler: (Any) -> Unit)
    fun navigateToMainPage()
    fun navigateToWelcomePage(controllerPreparationHandler: (Any) -> Unit)

}
