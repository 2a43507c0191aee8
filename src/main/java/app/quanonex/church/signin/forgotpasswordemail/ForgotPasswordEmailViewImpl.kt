/*
 * Runs the screen shown after a forgot-password email is sent: it displays the address, offers an
 * inbox shortcut and two inline links, and forwards every user action to the delegate. The
 * dataSource supplies the address and whether a resend is allowed, and the delegate is told about
 * each click. Both must be assigned before onCreate, because onCreate reads the address at once.
 * The delegate in turn calls navigateBack, navigateToChoosePasswordPage, openMailApp and updateUI.
 * After a resend, updateUI refreshes the resend link from the dataSource.
 */
package app.quanonex.church.signin.forgotpasswordemail

import android.view.MenuItem
import android.view.View
import android.widget.Button
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeBold
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.extension.widget.makeDisabled
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.signin.choosepassword.ChoosePasswordViewImpl
import com.google.android.material.textview.MaterialTextView

class ForgotPasswordEmailViewImpl
  : DonkeyBaseActivity(R.layout.view_forgot_password_email), ForgotPasswordEmailView {

  // Called by the link, button, toolbar and back handlers, so it must be set before any user
  // interaction.
  override lateinit var delegate: ForgotPasswordEmailView.Delegate
  // Read in onCreate and on every updateUI, so it must be set before the activity is created.
  override lateinit var dataSource: ForgotPasswordEmailView.DataSource

  // Lazy because getString needs a created activity; the same instance is reused on every toggle,
  // so makeDisabled can match its exact text.
  private val sendForgotPasswordEmailAgainLink: ClickableLink by lazy {
    ClickableLink(
        text = getString(R.string.send_again)
    ) {
      delegate.onSendForgotPasswordEmailAgainButtonClicked()
    }
  }

  private val chooseNewPasswordLink: ClickableLink by lazy {
    ClickableLink(
        text = getString(R.string.link_choose_new_password)
    ) {
      delegate.onChooseNewPasswordButtonClicked()
    }
  }

  // Not cached: each access asks the dataSource again, so each updateUI reflects the current
  // resend state.
  private val canSendForgotPasswordEmailAgain: Boolean
    get() = dataSource.canSendForgotPasswordEmailAgain()

  private val emailAddress: String?
    get() = dataSource.emailAddress()

  // ========================================
  //   Activity Callback Methods
  // ========================================

  override fun onCreate() {
    super.onCreate()

    initialiseToolbar(
        navigationIconResId = R.drawable.ic_close,
        title = getString(R.string.forgot_password_email_title)
    )

    // With a null address, setup stops after the toolbar, so the info text, inbox listener,
    // code-received link and initial updateUI are all skipped.
    val emailAddress = this.emailAddress ?: return

    // ========================================
    //   Information Text View
    // ========================================

    findViewById<MaterialTextView>(R.id.forgotPasswordEmailInfoTextView).run {
      text = getString(
          R.string.forgot_password_email_info,
          emailAddress
      )
    }

    // Must run after the text above is set, since it bolds the address inside that text.
    findViewById<MaterialTextView>(R.id.forgotPasswordEmailInfoTextView).run {
      makeBold(
          emailAddress
      )
    }

    // ========================================
    //   Open My Inbox Button
    // ========================================

    findViewById<Button>(R.id.forgotPasswordEmailOpenMyInboxButton).run {
      setOnClickListener {
        delegate.onOpenMyInBoxButtonClicked()
      }
    }

    // ========================================
    //   Code Received Text View
    // ========================================

    findViewById<MaterialTextView>(R.id.forgotPasswordEmailCodeReceivedTextView).run {
      makeClickable(
          chooseNewPasswordLink
      )
    }

    // Sets the initial link state without animation; later calls from the delegate may animate.
    updateUI(animate = false)
  }

  // Snackbars are anchored to the inbox button rather than the screen bottom.
  override fun getSnackBarAnchor(): View = findViewById<Button>(R.id.forgotPasswordEmailOpenMyInboxButton)

  // ========================================
  //   ForgotPasswordEmailView Methods
  // ========================================

  override fun navigateBack() {
    finish(transition = ModalPopActivityTransition)
  }

  override fun navigateToChoosePasswordPage(
      controllerPreparationHandler: (Any) -> Unit
  ) {
    startActivity(
        activityClass = ChoosePasswordViewImpl::class,
        controllerPreparationHandler = controllerPreparationHandler,
        transition = PushActivityTransition
    )
  }

  override fun openMailApp() {
    // Posts the mail-app dialog to the UI thread, so the method can be called from any thread.
    runOnUiThread {
      Dialogs.mailApps(context = this) { intent ->
        startActivity(intent)
      }
    }
  }

  override fun updateUI(animate: Boolean) {
    // The transition is started before the link changes, so that change is animated.
    if (animate) beginDelayedTransition(transition = ParallelAutoTransition())

    toggleSendForgotPasswordEmailAgainLink()
  }

  // ========================================
  //   Send Forgot Password Email Again Link
  // ========================================

  private fun toggleSendForgotPasswordEmailAgainLink() {
    // When a resend is allowed the link is clickable; otherwise its text is greyed out.
    if (canSendForgotPasswordEmailAgain) {
      findViewById<MaterialTextView>(R.id.forgotPasswordEmailNothingReceivedTextView).run {
        makeClickable(
            sendForgotPasswordEmailAgainLink
        )
      }
    } else {
      findViewById<MaterialTextView>(R.id.forgotPasswordEmailNothingReceivedTextView).run {
        makeDisabled(
            arrayOf(sendForgotPasswordEmailAgainLink.text),
            disabledTextColor = this@ForgotPasswordEmailViewImpl.color(R.color.grey_2)
        )
      }
    }
  }

  // ========================================
  //   Toolbar Listeners
  // ========================================

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The close icon is reported to the delegate as back, and the event is still passed to super.
    if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()

    return super.onOptionsItemSelected(item)
  }

  // Super is not called, so the screen closes only if the delegate calls navigateBack.
  override fun onBackPressed() {
    delegate.onBackButtonClicked()
  }
}
