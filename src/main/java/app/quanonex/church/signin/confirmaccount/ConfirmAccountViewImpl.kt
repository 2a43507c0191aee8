/*
 * Runs the sign-up step that asks the user to confirm their email address. It reads the email and
 * the resend permission from `dataSource` and forwards taps to `delegate`. The delegate then picks
 * one of the three navigation methods. `onCreate` fills the info text, wires the inbox button and
 * the change-email link, then calls `updateUI`. `updateUI` can be called again later to switch the
 * resend link between clickable and disabled.
 */
package app.quanonex.church.signin.confirmaccount

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeBold
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.extension.widget.makeDisabled
import app.quanonex.church.common.extension.widget.setProgressAnimated
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl
import app.quanonex.church.signin.enteremail.EnterEmailViewImpl
import app.quanonex.church.signin.enterpassword.EnterPasswordViewImpl

class ConfirmAccountViewImpl :
    DonkeyBaseActivity(R.layout.view_confirm_account),
    ConfirmAccountView {

    /**
     * Both must be assigned before `onCreate` runs, because `onCreate` reads `dataSource` through
     * `emailAddress`; reading either one earlier throws `UninitializedPropertyAccessException`.
     */
    override lateinit var delegate: ConfirmAccountView.Delegate;
    override lateinit var dataSource: ConfirmAccountView.DataSource;

    override fun getSnackBarAnchor(): View = findViewById<Button>(R.id.confirmAccountOpenMyInboxButton);

    /**
     * Queried on every access rather than cached, so each `updateUI` call reflects the data
     * source's current answer.
     */
    private val canSendConfirmAccountEmailAgain: Boolean
        get() = dataSource.canSendConfirmAccountEmailAgain();

    /**
     * A null email becomes an empty string, so both the formatted info text and `makeBold` always
     * receive a non-null value.
     */
    private val emailAddress: String
        get() = dataSource.emailAddress() ?: "";

    override fun navigateToCreateProfilePage() {
        // `NEW_TASK` plus `CLEAR_TASK` empties the back stack, so pressing Back on the profile
        // page cannot return to this screen.
        startActivity(
            CreateProfileViewImpl::class,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            PushActivityTransition
        );
    }

    override fun navigateToEnterEmailPage() {
        startActivity(EnterEmailViewImpl::class, transition = PopActivityTransition);
    }

    override fun navigateToEnterPasswordPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(EnterPasswordViewImpl::class, controllerPreparationHandler, PushActivityTransition);
    }

    /**
     * `super` is not called, so Back does not finish the activity by itself; the delegate decides
     * what happens.
     */
    override fun onBackPressed() =
        delegate.onBackButtonClicked();

    override fun onCreate() {
        super.onCreate();

        initialiseToolbar(title = getString(R.string.confirm_account_title));

        findViewById<TextView>(R.id.confirmAccountInfoTextView).text =
            getString(R.string.confirm_account_info, emailAddress);

        // `makeBold` gets the same `emailAddress` that was just formatted into the text, so the
        // email inside the sentence is the part styled.
        findViewById<TextView>(R.id.confirmAccountInfoTextView).makeBold(emailAddress);

        findViewById<Button>(R.id.confirmAccountOpenMyInboxButton).setOnClickListener {
            delegate.onOpenMyInBoxButtonClicked();
        }

        // This is the first access to the lazy `wrongEmailLink`, which builds it here.
        findViewById<TextView>(R.id.confirmAccountWrongEmailTextView).makeClickable(wrongEmailLink);

        // Sets the first state of the resend link without a transition.
        updateUI(animated = false);
    }

    override fun onResume() {
        super.onResume();

        // Animates the shared step indicator from 33 to 66 over 600 ms on every resume; the
        // profile step continues it from 66 to 100.
        findViewById<ProgressBar>(R.id.confirmAccountProgressBar).setProgressAnimated(33, 66, 600L);
    }

    override fun openMailApp() =
        runOnUiThread {
            Dialogs.mailApps(this) { mailAppIntent ->
                startActivity(mailAppIntent);
            }
        }

    /**
     * `lazy` defers `getString` until first use, which happens from `onCreate` or `updateUI`,
     * after the activity's resources are available.
     */
    private val sendConfirmAccountEmailAgainLink: ClickableLink by lazy {
        ClickableLink(getString(R.string.link_send_again)) {
            delegate.onSendConfirmAccountEmailAgainButtonClicked();
        }
    }

    private val wrongEmailLink: ClickableLink by lazy {
        ClickableLink(getString(R.string.link_change)) {
            delegate.onWrongEmailAddressButtonClicked();
        }
    }

    override fun updateUI(animated: Boolean) {
        // With `animated` true, the switch between clickable and disabled link is animated instead
        // of applied at once.
        if (animated) beginDelayedTransition(ParallelAutoTransition());

        toggleSendConfirmAccountEmailAgainLink();
    }

    private fun toggleSendConfirmAccountEmailAgainLink() {
        // When resending is allowed, the link text calls the delegate. Otherwise the same link
        // text is marked disabled and coloured `grey_2`, so it appears in both states.
        if (canSendConfirmAccountEmailAgain) {
            findViewById<TextView>(R.id.confirmAccountNothingReceivedTextView).makeClickable(
                sendConfirmAccountEmailAgainLink
            );
        } else {
            findViewById<TextView>(R.id.confirmAccountNothingReceivedTextView).makeDisabled(
                arrayOf(sendConfirmAccountEmailAgainLink.text),
                disabledTextColor = color(R.color.grey_2)
            );
        }
    }

}
