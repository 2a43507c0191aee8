/*
 * Shows the profile step of sign-up: first name, last name and an optional profile picture. Each
 * edit, tap and cropped picture is forwarded to `delegate`. `updateUI` then re-reads all state
 * from `dataSource` and applies it to the fields, the picture, the finish button and the activity
 * indicator. Moving to the password or welcome screen finishes this activity, while moving to the
 * main screen clears the whole task.
 */
package app.quanonex.church.signin.createprofile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.widget.setProgressAnimated
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.model.LocalImage
import app.quanonex.church.signin.enterpassword.EnterPasswordViewImpl
import app.quanonex.church.welcome.WelcomeViewImpl
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CreateProfileViewImpl :
    DonkeyBaseActivity(R.layout.view_create_profile),
    CreateProfileView {

    override lateinit var delegate: CreateProfileView.Delegate;
    override lateinit var dataSource: CreateProfileView.DataSource;

    /**
     * Like the properties below, this getter asks `dataSource` on every access, so `updateUI`
     * always shows the current state.
     */
    private val canFinish: Boolean
        get() = dataSource.canFinish();

    override fun getSnackBarAnchor(): View = findViewById<FloatingActionButton>(R.id.createProfileFinishButton);

    private val firstName: String
        get() = dataSource.firstName();

    /**
     * A null picture URI counts as no picture.
     */
    private val hasProfilePicture: Boolean
        get() = profilePicture != null;

    private val lastName: String
        get() = dataSource.lastName();

    private val profilePicture: Uri?
        get() = dataSource.profilePicture();

    private val isSigningIn: Boolean
        get() = dataSource.isSigningIn();

    private val isUpdatingUser: Boolean
        get() = dataSource.isUpdatingUser();

    override fun navigateToEnterPasswordPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(EnterPasswordViewImpl::class, controllerPreparationHandler);
        // Finishing right after the start removes this screen from the back stack.
        finish();
    }

    override fun navigateToMainPage() =
        startActivity(
            MainViewImpl::class,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            ModalPushActivityTransition
        );

    override fun navigateToWelcomePage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(WelcomeViewImpl::class, controllerPreparationHandler);
        finish();
    }

    /**
     * Back is handed to the delegate without calling `super`, so the activity is not finished by
     * default.
     */
    override fun onBackPressed() =
        delegate.onBackButtonClicked();

    override fun onCreate() {
        super.onCreate();

        initialiseToolbar(title = getString(R.string.create_profile_title));

        // Every text change is reported at once, so the delegate's names can stay current with
        // each keystroke.
        findViewById<TextField>(R.id.editProfileFirstNameTextField)
            .onTextChangedListener = { firstName ->
                delegate.onFirstNameChanged(firstName);
            }
        findViewById<TextField>(R.id.editProfileLastNameTextField)
            .onTextChangedListener = { lastName ->
                delegate.onLastNameChanged(lastName);
        }
        findViewById<ImageButton>(R.id.chooseProfilePictureButton).setOnClickListener {
            delegate.onChooseProfilePictureButtonClicked();
        }
        findViewById<FloatingActionButton>(R.id.createProfileFinishButton).setOnClickListener {
            delegate.onFinishButtonClicked();
        }

        updateUI(animated = false);
    }

    /**
     * Relays the base activity's picture callback. A non-null `localImage` is passed to the
     * delegate's nullable parameter.
     */
    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) =
        delegate.onPictureChosenAndCropped(localImage, croppedImage);

    override fun onResume() {
        super.onResume();

        // Animates the step indicator from 66 to 100 over 600 ms, finishing the sequence that the
        // confirm-account step moved from 33 to 66.
        findViewById<ProgressBar>(R.id.createProfileProgressBar).setProgressAnimated(66, 100, 600L)
    }

    override fun updateUI(animated: Boolean) {
        if (animated) beginDelayedTransition(ParallelAutoTransition());

        // Both name fields show the data source's values and are locked while the user is being
        // updated.
        findViewById<TextField>(R.id.editProfileFirstNameTextField).text = firstName;
        findViewById<TextField>(R.id.editProfileFirstNameTextField).isEnabled = !isUpdatingUser;

        findViewById<TextField>(R.id.editProfileLastNameTextField).text = lastName;
        findViewById<TextField>(R.id.editProfileLastNameTextField).isEnabled = !isUpdatingUser;

        // The placeholder text and the picture use opposite conditions, so exactly one of them is
        // visible.
        findViewById<TextView>(R.id.chooseProfilePictureTextView).visibility =
            if (!hasProfilePicture)
                View.VISIBLE
            else
                View.GONE;

        findViewById<CardView>(R.id.profilePictureCardView).isEnabled = !isUpdatingUser;
        findViewById<ImageView>(R.id.profilePictureImageView).visibility =
            if (hasProfilePicture)
                View.VISIBLE
            else
                View.GONE;

        // Called even when `profilePicture` is null.
        findViewById<ImageView>(R.id.profilePictureImageView).loadImage(profilePicture);

        // While an update runs, the finish button is hidden rather than disabled. Otherwise
        // `canFinish` decides whether it responds.
        findViewById<FloatingActionButton>(R.id.createProfileFinishButton).isEnabled = canFinish;
        findViewById<FloatingActionButton>(R.id.createProfileFinishButton).visibility =
            if (!isUpdatingUser)
                View.VISIBLE
            else
                View.GONE;

        // Example: signing in true and updating false shows the indicator, and the finish button
        // stays visible; updating true shows the indicator and hides the button.
        findViewById<ProgressBar>(R.id.createProfileActivityIndicator).visibility =
            if (isSigningIn || isUpdatingUser)
                View.VISIBLE
            else
                View.GONE;
    }

}
