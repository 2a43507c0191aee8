/*
 * Android activity that renders the change-password form as three text fields plus a toolbar menu
 * with finish and activity-indicator items. Text edits and back, menu and keyboard actions are
 * forwarded to the delegate. Every displayed state is pulled from dataSource on demand rather than
 * stored here. Error messages under the new and repeat fields are updated through debounced
 * listeners, and updateUI switches the menu items based on loading and canFinish. Both lateinit
 * properties must be assigned before onCreate, whose final updateUI reads dataSource.
 */
package app.quanonex.church.myaccount.changepassword

import android.view.Menu
import android.view.MenuItem

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.core.isNotNullOrEmpty
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.PasswordValidationError
import app.quanonex.church.model.toString

import com.google.android.material.appbar.MaterialToolbar

class ChangePasswordViewImpl : DonkeyBaseActivity(R.layout.view_change_password), ChangePasswordView {

    override lateinit var dataSource: ChangePasswordView.DataSource
    override lateinit var delegate: ChangePasswordView.Delegate

    /**
     * These stay null until onCreateOptionsMenu runs, so updateUI uses safe calls and the menu
     * setup calls updateUI again.
     */
    private var activityIndicatorMenuItem: MenuItem? = null
    private var finishMenuItem: MenuItem? = null

    /**
     * Each read asks the data source, so values are recomputed per call, including password
     * validation, and are never cached here.
     */
    private val canFinish: Boolean
        get() = dataSource.canFinish()

    private val hasEqualPasswords: Boolean
        get() = dataSource.hasEqualPasswords()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val passwordValidationError: PasswordValidationError
        get() = dataSource.passwordValidationError()

    // Helper methods

    private fun updateNewPasswordErrorMessageIfNeeded() {
        // Editing the new password can change whether the two fields match, so the repeat field's
        // message is refreshed as well.
        updateRepeatPasswordErrorMessageIfNeeded()

        // Skipped while the field is empty, so a field the user has not typed in shows no error.
        if (
            findViewById<TextField>(R.id.newPasswordTextField)
                .text
                .isNotNullOrEmpty()
        ) {
            findViewById<TextField>(R.id.newPasswordTextField).error = passwordValidationError.toString(this)
        }
    }

    private fun updateRepeatPasswordErrorMessageIfNeeded() {
        if (
            findViewById<TextField>(R.id.repeatNewPasswordTextField)
                .text
                .isNotNullOrEmpty()
        ) {
            findViewById<TextField>(R.id.repeatNewPasswordTextField).error =
                if (hasEqualPasswords) {
                    null
                } else {
                    getString(R.string.passwords_do_not_match)
                }
        }
    }

    // ChangePasswordView

    override fun navigateBack() {
        finish(transition = PopActivityTransition)
    }

    // DonkeyBaseActivity

    override fun onBackPressed() {
        // Back presses go through the delegate instead of the default handling, so the controller
        // decides how to navigate.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            navigationIconResId = R.drawable.ic_arrow_back,
            title = getString(R.string.change_password)
        )

        findViewById<TextField>(R.id.currentPasswordTextField).onTextChangedListener = { password ->
            delegate.onCurrentPasswordChanged(password)
        }

        findViewById<TextField>(R.id.newPasswordTextField).onTextChangedListener = { password ->
            delegate.onNewPasswordChanged(password)
        }

        // The error update runs in this activity's coroutine scope, separate from the plain
        // text-change forwarding above.
        findViewById<TextField>(R.id.newPasswordTextField).setOnErrorMessageDebouncedListener(
            coroutineScope = this,
            listener = this::updateNewPasswordErrorMessageIfNeeded
        )

        findViewById<TextField>(R.id.repeatNewPasswordTextField).onTextChangedListener = { password ->
            delegate.onRepeatPasswordChanged(password)
        }

        // The keyboard action on the last field submits directly. The controller's canContinue
        // check guards it, because the menu item's enabled state does not apply here.
        findViewById<TextField>(R.id.repeatNewPasswordTextField).onEditorActionListener = { _, _ ->
            delegate.onFinishButtonClicked()
        }

        findViewById<TextField>(R.id.repeatNewPasswordTextField).setOnErrorMessageDebouncedListener(
            coroutineScope = this,
            listener = this::updateRepeatPasswordErrorMessageIfNeeded
        )

        // Applies the initial state without animation; the menu items may not exist yet.
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.change_password, menu)

        finishMenuItem = menu.findItem(R.id.finishMenuItem)
        // Tints the finish icon with a state-list color, so its appearance can follow its enabled
        // state.
        finishMenuItem?.icon?.setTintList(
            colorStateList(R.color.selector_church_specific)
        )

        activityIndicatorMenuItem = menu.findItem(R.id.activityIndicatorMenuItem)
        // The indicator item shows a layout as its action view instead of an icon.
        activityIndicatorMenuItem?.setActionView(R.layout.menu_activity_indicator)

        // Re-applies the current state now that both menu items exist.
        updateUI(animated = false)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }

            R.id.finishMenuItem -> {
                delegate.onFinishButtonClicked()
            }
        }

        // Even the two handled items still return the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // Excludes the toolbar and its children from the layout transition.
            beginDelayedTransition(
                transition = ParallelAutoTransition().excludeChildren(findViewById<MaterialToolbar>(R.id.toolbar), true)
            )
        }

        // Finish and the indicator alternate: while loading is true, finish is hidden and the
        // indicator is shown; otherwise the reverse holds.
        finishMenuItem?.isVisible = !isLoading
        finishMenuItem?.isEnabled = canFinish
        activityIndicatorMenuItem?.isVisible = isLoading
    }
}
